package com.dorsafen.insight.agent.api;

/**
 * User profile entity. The constructor sets the account, user id and full name; the other fields
 * are only filled by serialization or reflection, since no setter assigns them.
 */
@SuppressWarnings("unused")
public class UserInfo extends AbstractJsonEntity {
    private String userId;
    private String accountId;
    private String fullName;
    private String gender;
    private Integer age;
    private String ageRange;
    private Address address;
    private String category;
    private String corp;
    private String node;

    public UserInfo(String accountId, String userId, String fullName) {
        this.accountId = accountId;
        this.userId = userId;
        this.fullName = fullName;
    }

    /**
     * Postal address nested inside the user profile.
     */
    public static class Address extends AbstractJsonEntity {
        private String country;
        private String city;
        private String postCode;
        private String street;
        private String state;

    }
}
