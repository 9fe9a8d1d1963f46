/*
 * Plain data model for a comment thread. Each Comment carries an Author, optional Annotations and
 * child Comments with a Level. Author.getCredentials joins profession and speciality into one
 * display string.
 */
package com.raltelor.medpulse.Models;

import com.beltenex.utils.Extensions;

import java.util.List;

public class Comment {
    public String EventId;

    public String Id;

    public long updatedAt;

    public String CollectionId;

    /**
     * Initialized eagerly, so Author is non-null on a newly constructed Comment, unlike
     * Annotation.Author, which starts null.
     */
    public Author Author = new Author();

    public String ParentId;

    public String BodyHtml;

    public boolean IsVisible;

    public List<Annotation> Annotations;

    public int Level;

    public List<Comment> Children;

    public static class Author {
        public String AuthorId;

        public String Name;

        public String Credentials;

        public String Occupation;

        public String Profession;

        public String Speciality;

        public List<String> Tags;

        /**
         * Appends Profession if non-empty, then " | " and Speciality if Speciality is non-empty.
         * For example, Profession "MD" with Speciality "Cardiology" gives "MD | Cardiology". When
         * both are empty, the result is an empty string.
         */
        public String getCredentials()
        {
            StringBuilder credentials = new StringBuilder();
            if(!Extensions.IsNullOrEmpty(Profession))
            {
                credentials.append(Profession);
            }
            if(!Extensions.IsNullOrEmpty(Speciality))
            {
                credentials.append(" | ");
                credentials.append(Speciality);
            }
            return credentials.toString();
        }
    }

    public static class Annotation {
        public String Id;

        public String EventId;

        public String TargetId;

        public boolean IsVisible;

        public Author Author;
    }
}
