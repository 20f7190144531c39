// Stand-in for the older platform's container (persona) record: its admin package.
package android.content.pm;

public class PersonaInfo {
    private final String adminPackageName;

    public PersonaInfo(String adminPackageName) {
        this.adminPackageName = adminPackageName;
    }

    public String getAdminPackageName() {
        return adminPackageName;
    }
}
