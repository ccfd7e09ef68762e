package dorsafen.cpak.wrapper;

import dorsafen.cpak.api.PakCoreHomeDomain;

/**
 * Holds plain values filled in by native code.
 */
class PakCoreHomeDomainWrapper extends PakCoreHomeDomain {

    /**
     * Get Home domain Name
     *
     * @return
     */
    public String getName() {
        // Returned as stored; may be null.
        return name;
    }

    /**
     * Get Home domain Standard UsageRule
     *
     * @return
     */
    public String getStandardUsageRules(){
        // Returned as stored.
        return standardUR;
    }

    /**
     * Get Home domain Operator UsageRule
     *
     * @return
     */
    public String getOperatorUsageRules(){
        // Returned as stored.
        return operatorUR;
    }

    /**
     * Set only in the constructor.
     */
    private String name;
    /**
     * Set only in the constructor.
     */
    private String standardUR;
    /**
     * Set only in the constructor.
     */
    private String operatorUR;

    /**
     * Package-private, so only this package, including native code through JNI, creates instances.
     */
    PakCoreHomeDomainWrapper(String aName, String aStandardUR, String aOperatorUR) {
        // Stored as given.
        name = aName;
        // Stored as given.
        standardUR = aStandardUR;
        // Stored as given.
        operatorUR = aOperatorUR;
    }

}
