/*
 * Holds one phone number and a type label as strings, both starting empty so the getters return ""
 * rather than null until a setter is called.
 */
package com.hcl.balajishankar.bshcalllogspro;

public class ContactPhone {
    private String sPhoneNumber = "";
    private String sPhoneType = "";

    public ContactPhone() {
    }

    public ContactPhone(String PhoneNumber) {
        sPhoneNumber = PhoneNumber;
    }

    public String GetNumber() {
        return sPhoneNumber;
    }

    public void SetNumber(String PhoneNumber) {
        sPhoneNumber = PhoneNumber;
    }

    public String GetType() {
        return sPhoneType;
    }

    public void SetType(String PhoneType) {
        sPhoneType = PhoneType;
    }
}
