package com.simsilica.account;

/**
 *  Stand-in for the account library's Account, which no registry
 *  serves: a user's account as kept by the stand-in AccountManager.
 *
 */
public class Account {

    private String userId;
    Object password;

    Account( String userId, Object password ) {
        this.userId = userId;
        this.password = password;
    }

    @Override
    public String toString() {
        return "Account[" + userId + "]";
    }
}
