/*
 * Persists the signed-in user's session in the app's default SharedPreferences: profile fields,
 * token, password, permission flags and the raw login response. It also stores two timestamps that
 * drive the weekly rules. passwordHasBeenTyped and anOnlineLoginHasBeenMade record the current
 * time, and passwordShouldBeDeleted and canLoginOffLine later compare that time against a
 * seven-day window. Every writer uses apply, so changes reach memory at once and reach disk
 * asynchronously. The string and boolean getters return an empty string or false when nothing has
 * been stored.
 */
package com.alsara.tm.handlers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Date;

public class LoginHandler {
    private SharedPreferences preferences;

    public LoginHandler(Context ctx ){
        this.preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public void passwordHasBeenTyped(){
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong("lastDatePasswordTyped", (new Date()).getTime());
        editor.apply();
    }

    /**
     * Writing 0 instead of removing the key makes the elapsed time in passwordShouldBeDeleted
     * equal the current epoch milliseconds, so that method reports true right away.
     */
    public void passwordHasBeenDeletedByUser(){
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putLong("lastDatePasswordTyped", 0);
        editor.apply();
    }

    /**
     * Returns true when more than a week has passed since the password was last typed, or when no
     * time or 0 is stored. 7*24*60*60*1000 is 604,800,000 ms, which still fits in int before it is
     * widened to long.
     */
    public boolean passwordShouldBeDeleted(){
        long oneWeekMs = 7*24*60*60*1000;
        long today = (new Date()).getTime();
        long lastDatePasswordTyped = this.preferences.getLong("lastDatePasswordTyped", 0);
        if( (today-lastDatePasswordTyped) > oneWeekMs){
            return true;
        }else {
            return false;
        }
    }

    /**
     * Offline use is allowed only when strictly less than a week has passed since the last online
     * login. With no recorded online login, the default of 0 makes this false.
     */
    public boolean canLoginOffLine(){
        long oneWeekMs = 7*24*60*60*1000;
        long today = (new Date()).getTime();
        long lastLoginOnLine = this.preferences.getLong("lastLoginOnLine", 0);
        if( (today-lastLoginOnLine) < oneWeekMs){
            return true;
        }else {
            return false;
        }
    }
    public void anOnlineLoginHasBeenMade(){
        SharedPreferences.Editor editor = this.preferences.edit();
        long today = (new Date()).getTime();
        editor.putLong("lastLoginOnLine", today);
        editor.apply();
    }
    public void saveLoginResultJson( String json ) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("lastLoginJson", json);
        editor.apply();
    }

    /**
     * loginData is positional: indexes 0 to 5 hold full name, role, email, token, password and the
     * Axapta user id, and indexes 6 to 9 hold the four permission flags. The list therefore needs
     * at least ten entries. name comes from the caller, not from the list.
     */
    public void saveLoginData(ArrayList<String> loginData, String name) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putString("fullName",     loginData.get(0));
        editor.putString("name",         name);
        editor.putString("role",         loginData.get(1));
        editor.putString("email",        loginData.get(2));
        editor.putString("token",        loginData.get(3));
        editor.putString("password",     loginData.get(4));
        editor.putString("userIdAxapta", loginData.get(5));
        //special users
        editor.putString("SACSupervisor",           loginData.get(6));
        editor.putString("SACEditarIncidencias",    loginData.get(7));
        editor.putString("SACAltaListaEspecial",    loginData.get(8));
        editor.putString("SCLEquipamientoReformas", loginData.get(9));
        editor.apply();
    }

    public String getFullUserName() {
        return this.preferences.getString("fullName", "");
    }

    public String getUserName() {
        return this.preferences.getString("name", "");
    }

    public String getUserRole() {
        return this.preferences.getString("role", "");
    }

    public String getUserToken() {
        return this.preferences.getString("token", "");
    }

    public String getUserPassword() {
        return this.preferences.getString("password", "");
    }

    public String getLoginResultJson() {
        return this.preferences.getString("lastLoginJson", "");
    }

    public String getUserIdAxapta(){
        return this.preferences.getString("userIdAxapta", "");
    }

    /**
     * Each of these flag getters parses the stored string as an int. The value must already have
     * been saved by saveLoginData as an integer string, because the empty default makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getSACSupervisor(){
        String role = this.preferences.getString("SACSupervisor", "");
        return Integer.parseInt(role);
    }
    public int getSACEditarIncidencias(){
        String role = this.preferences.getString("SACEditarIncidencias", "");
        return Integer.parseInt(role);
    }
    public int getSACAltaListaEspecial(){
        String role = this.preferences.getString("SACAltaListaEspecial", "");
        return Integer.parseInt(role);
    }
    public int getSCLEquipamientoReformas(){
        String role = this.preferences.getString("SCLEquipamientoReformas", "");
        return Integer.parseInt(role);
    }
    public void saveStorePass( boolean store ) {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("storePassword", store);
        editor.apply();
    }

    public boolean getStorePass() {
        return this.preferences.getBoolean("storePassword", false);
    }
}
