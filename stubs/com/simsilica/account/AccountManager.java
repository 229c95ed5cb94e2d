/*
 * Keeps accounts only in memory, with password as the single credential type; login compares the
 * stored password with equals and ignores the salt.
 */
package com.simsilica.account;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  Stand-in for the account library's AccountManager, which no registry
 *  serves: an in-memory account store with password logins.
 *
 */
public class AccountManager {

    private Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();

    public List<String> getCredentialTypes() {
        // An ArrayList because the list crosses the network
        return new ArrayList<String>(Arrays.asList("password"));
    }

    public Account createAccount( String userId, Map<String,Object> info ) {
        Object password = info.get("password");
        if( password == null ) {
            throw new IllegalArgumentException("No password given");
        }
        Account account = new Account(userId, password);
        if( accounts.putIfAbsent(userId, account) != null ) {
            throw new IllegalArgumentException("Account already exists:" + userId);
        }
        return account;
    }

    public Account login( String userId, String salt, Map<String,Object> credentials ) {
        Account account = accounts.get(userId);
        if( account == null ) {
            throw new IllegalArgumentException("No such account:" + userId);
        }
        if( !account.password.equals(credentials.get("password")) ) {
            throw new IllegalArgumentException("Wrong password for:" + userId);
        }
        return account;
    }
}
