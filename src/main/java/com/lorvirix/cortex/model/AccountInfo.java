/*
 * Holds account registration fields in public mutable fields and builds the request JSON from them
 * when apiFormat is called, so changes made to the fields after construction are included.
 */
package com.lorvirix.cortex.model;

import com.google.gson.JsonObject;

/**
 * Registration / profile fields of an account, turned into the API body by apiFormat(). Null
 * fields are left out.
 */
public class AccountInfo {

    public String firstName;
    public String lastName;
    public String email;
    public String password;
    public String mobile;
    public Gender gender;
    /** Date of birth as "yyyy-MM-dd". */
    public String dob;

    public AccountInfo(String firstName, String lastName, String email, String password, String mobile, Gender gender, String dob) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
        this.mobile = mobile;
        this.gender = gender;
        this.dob = dob;
    }

    public JsonObject apiFormat() {
        JsonObject json = new JsonObject();
        // The name object is added when either part is set, and a missing part becomes a JSON null
        // member: first "A" alone gives {"first":"A","last":null}.
        if (firstName != null || lastName != null) {
            JsonObject name = new JsonObject();
            name.addProperty("first", firstName);
            name.addProperty("last", lastName);
            json.add("name", name);
        }
        if (email != null) json.addProperty("email", email);
        if (password != null) json.addProperty("password", password);
        if (mobile != null) json.addProperty("mobile", mobile);
        // Gender is sent in its long form, so Female goes out as "female".
        if (gender != null) json.addProperty("gender", Gender.stringFromGender(gender, false));
        // dob is copied as given, and its format is not checked here.
        if (dob != null) json.addProperty("dob", dob);
        return json;
    }
}
