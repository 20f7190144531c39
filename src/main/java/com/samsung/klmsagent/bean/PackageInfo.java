package com.samsung.klmsagent.bean;

/**
 * <p>Title:PackageInfo</p>
 *
 */
public class PackageInfo {

    /**
     * Package name of the application
     */
    private String mPackageName = null;

    /**
     * Package version of the application
     */
    private String mPackageVersion = null;

    /**
     * Hash value of the package
     */
    private String mApkHash = null;


    /**
     * Constructor used to Initiate PackageInfo object.
     */
    public PackageInfo()
    {

    }


    /**
     * Constructor used to Initiate PackageInfo object.
     * @param packageName   Package name of the application
     * @param packageVersion Package version of the application
     * @param apkHash Hash value of the package
     */
    public PackageInfo(String packageName,String packageVersion,String apkHash)
    {
        // All three parameters are Strings in the order name, version, hash, so swapped arguments
        // still compile. The no-argument constructor leaves all three null until the setters run.
        mPackageName = packageName;

        mPackageVersion = packageVersion;

        mApkHash = apkHash;
    }

    /**
     * Sets package name of the application.
     * @param packageName package name of the application
     */
    public void setPackageName(String packageName)
    {
        mPackageName = packageName;
    }

    /**
     * Sets package version of the application.
     * @param packageVersion package version of the application
     */
    public void setPackageVersion(String packageVersion)
    {
        mPackageVersion = packageVersion;
    }
    /**
     * Sets hash value of the package.
     * @param apkHash Hash value of the package
     */
    public void setApkHash(String apkHash)
    {
        // The hash is stored as given. Its format and length are not checked.
        mApkHash = apkHash;
    }
    /**
     * Gets hash value of the package.
     * @return  apkhash
     */
    public String getApkHash()
    {
        return mApkHash;
    }
    /**
     * Gets package name of the application.
     * @return package name
     */
    public String getPackageName()
    {
        return mPackageName;
    }
    /**
     * Gets Package version of the application.
     * @return  package version
     */
    public String getPackageVersion()
    {
        return mPackageVersion;
    }

}
