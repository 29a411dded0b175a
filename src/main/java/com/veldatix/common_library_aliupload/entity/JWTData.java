/*
 * Holds one set of credentials, either account plus password or a user token, alongside two cached
 * token strings and a module name. Each credential setter nulls both cached tokens, so new
 * credentials must be set before new tokens are stored. Fields are volatile, so a write from one
 * thread is visible to readers on others.
 */
package com.veldatix.common_library_aliupload.entity;

public class JWTData {

    // jwt with account and password
    private volatile String account;
    private volatile String password;

    // jwt with userToken
    private volatile String userToken;

    // jwt
    private volatile String jwt;
    private volatile String jwtUserToken;
    private volatile String module;

    /**
     * Replaces both account fields and clears jwt and jwtUserToken, so getJwt returns null until
     * setJwt is called again. userToken is left as it was.
     */
    public void setAccount(String account, String password) {
        this.account = account;
        this.password = password;
        this.jwt = null;
        this.jwtUserToken = null;
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getUserToken() {
        return userToken;
    }

    /**
     * Clears the cached tokens the same way as setAccount, but leaves account and password
     * untouched.
     */
    public void setUserToken(String userToken) {
        this.userToken = userToken;
        this.jwt = null;
        this.jwtUserToken = null;
    }

    public String getJwt() {
        return jwt;
    }

    /**
     * Only stores the value; unlike the credential setters it clears nothing.
     */
    public void setJwt(String jwt) {
        this.jwt = jwt;
    }

    public String getJwtUserToken() {
        return jwtUserToken;
    }

    public void setJwtUserToken(String jwtUserToken) {
        this.jwtUserToken = jwtUserToken;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

}
