/*
 * Serializable model of the commenting user's restriction flags, tokens and permissions. It also
 * has a static check of whether the stored profession allows posting.
 */
package com.raltelor.medpulse.Models;

import android.util.Log;

import com.raltelor.medpulse.Providers.SharedPreferenceProvider;

import java.io.Serializable;
import java.util.HashMap;

public class CommentUser implements Serializable {

    public boolean isRestricted;

    public boolean IsModAnywhere;

    public String CollectionId;

    public Comment.Author Author;

    public Token Token;

    public Token AuthToken;

    public HashMap<String, String> Permissions;

    public static class Token {
        public String Value;

        public long Ttl;
    }

    static String TAG = "CommentUser";

    /**
     * Reads the decrypted workProfession preference, defaulting to empty, and allows posting
     * unless the value is "17" or "19". An empty value therefore allows posting. Any exception
     * during the read is logged and denies posting.
     */
    public static boolean canPost()
    {
        try
        {
            String profession = SharedPreferenceProvider.get().getDecrypted("workProfession", "");
            return !profession.equals("17") && !profession.equals("19");
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error getting user profession");
            return false;
        }
    }


}
