package com.zalsano.emerceupdate2voice.models;

import android.net.Uri;

import java.util.HashSet;

import lombok.Getter;
import lombok.Setter;

/**
 * What the registration or profile form sends to the server: the user's name parts, contact and
 * profile texts, password, visibility, logo (a local file to upload, or the id of the current
 * image) and the ids of the chosen profile tags.
 */
@Getter
@Setter
public class RegistrationData {

    /**
     * How the account is registered; RAW is the app's own e-mail and password form.
     */
    public enum Type {
        RAW
    }

    private final String fullName;
    private Type type;
    private String firstName;
    private String lastName;
    private String nameInsertion;
    private String title;
    private String company;
    private String position;
    private String email;
    private String password;
    private String address;
    private String phone;
    private String webSite;
    private String sector;
    private String expertise;
    private String about;
    private boolean hidden;
    private Uri logoUri;
    private int imageId;
    private boolean imageChanged;
    private HashSet<Integer> tagsIds;

    public RegistrationData(String fullName) {
        this.fullName = fullName;
    }
}
