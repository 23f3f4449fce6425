/*
 * Bundles a login's title, email, password, domain and scheme as public fields set by the
 * constructor, with no validation or other behaviour.
 */
package com.talmetec.tapclicks.models;

public class User
{
    public String domain;
    public String email;
    public String password;
    public String scheme;
    public String title;
    
    public User(final String title, final String email, final String password, final String domain, final String scheme) {
        this.title = title;
        this.email = email;
        this.password = password;
        this.domain = domain;
        this.scheme = scheme;
    }
}
