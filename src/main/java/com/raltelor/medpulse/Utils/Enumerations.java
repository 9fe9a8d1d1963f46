/*
 * Groups the app's enum types. Three of them (ListType, FragmentTags, SubscriptionType) add a
 * static fromInteger that maps an int back to a constant, and in each the case numbers equal the
 * declaration positions, so fromInteger(x.ordinal()) returns x for every constant. They differ
 * only on ids outside the switch: ListType gives null, FragmentTags falls back to
 * TAG_LANDING_FRAGMENT and SubscriptionType to SUBSCRIPTION_TYPE_FEED. Reordering or inserting
 * constants without editing the matching switch breaks that round trip.
 */
package com.raltelor.medpulse.Utils;

public class Enumerations {

    /**
     * The constants are lower case, so name() and toString() return exactly these spellings, for
     * example "bootstrap"; renaming a constant changes that string.
     */
    public enum FyreRequestType {
        delete,
        like,
        authenticate,
        bootstrap,
        stream,
        count,
        post,
        page
    }

    /**
     * As with FyreRequestType, name() yields the lower-case form such as "de_de"; non_us is the
     * only constant without a two-part language_region shape.
     */
    public enum CountryCode {
        en_us,
        de_de,
        fr_fr,
        non_us
    }

    public static enum ListType {
        Country,
        Profession,
        Speciality,
        SubSpeciality,
        Occupation,
        SchoolState,
        SchoolCountry,
        School,
        BirthYear,
        GraduationYear;

        /**
         * Returns null for any id outside 0 to 9, so callers must check the result before use; for
         * example fromInteger(3) gives SubSpeciality and fromInteger(10) gives null.
         */
        public static ListType fromInteger(int id){
            ListType value = null;
            switch(id){
                case 0:
                    value = Country;
                    break;
                case 1:
                    value = Profession;
                    break;
                case 2:
                    value = Speciality;
                    break;
                case 3:
                    value = SubSpeciality;
                    break;
                case 4:
                    value = Occupation;
                    break;
                case 5:
                    value = SchoolState;
                    break;
                case 6:
                    value = SchoolCountry;
                    break;
                case 7:
                    value = School;
                    break;
                case 8:
                    value = BirthYear;
                    break;
                case 9:
                    value = GraduationYear;
                    break;
            }
            return value;
        }
    }

    public static enum FragmentTags {
        TAG_SIGNIN_FRAGMENT,
        TAG_SIGNUP_PROFESSION_FRAGMENT,
        TAG_SIGNUP_PROFILE_FRAGMENT,
        TAG_SIGNUP_EDUCATION_FRAGMENT,
        TAG_LANDING_FRAGMENT,
        TAG_CONTINUE_FRAGMENT,
        TAG_TEST_FRAGMENT,
        TAG_SIGNUP_LIST_FRAGMENT,
        TAG_FEED_LIST,
        TAG_SUBSCRIPTION_GRID,
        TAG_SUBSCRIPTION_TAB,
        TAG_ARTICLE_FRAGMENT,
        TAG_USER_SUBSCRIPTION,
        TAG_TWITTER_FRAGMENT,
        TAG_COMMENTS,
        TAG_HOME_REFRESH,
        TAG_DEBUG;

        public static FragmentTags fromInteger(int id){
            // Starts at TAG_LANDING_FRAGMENT so an unmatched id such as -1 or 17 returns that tag
            // instead of null; case 4 sets the same value again.
            FragmentTags tag = TAG_LANDING_FRAGMENT;

            switch (id){
                case 0:
                    tag = TAG_SIGNIN_FRAGMENT;
                    break;
                case 1:
                    tag = TAG_SIGNUP_PROFESSION_FRAGMENT;
                    break;
                case 2:
                    tag = TAG_SIGNUP_PROFILE_FRAGMENT;
                    break;
                case 3:
                    tag = TAG_SIGNUP_EDUCATION_FRAGMENT;
                    break;
                case 4:
                    tag = TAG_LANDING_FRAGMENT;
                    break;
                case 5:
                    tag = TAG_CONTINUE_FRAGMENT;
                    break;
                case 6:
                    tag = TAG_TEST_FRAGMENT;
                    break;
                case 7:
                    tag = TAG_SIGNUP_LIST_FRAGMENT;
                    break;
                case 8:
                    tag = TAG_FEED_LIST;
                    break;
                case 9:
                    tag = TAG_SUBSCRIPTION_GRID;
                    break;
                case 10:
                    tag = TAG_SUBSCRIPTION_TAB;
                    break;
                case 11:
                    tag = TAG_ARTICLE_FRAGMENT;
                    break;
                case 12:
                    tag = TAG_USER_SUBSCRIPTION;
                    break;
                case 13:
                    tag = TAG_TWITTER_FRAGMENT;
                    break;
                case 14:
                    tag = TAG_COMMENTS;
                    break;
                case 15:
                    tag = TAG_HOME_REFRESH;
                    break;
                case 16:
                    tag = TAG_DEBUG;
                    break;
            }

            return tag;
        }
    }

    public enum SubscriptionType {
        SUBSCRIPTION_TYPE_FEED,
        SUBSCRIPTION_TYPE_COLUMNIST,
        SUBSCRIPTION_TYPE_BLOG,
        SUBSCRIPTION_TYPE_TWITTER,
        SUBSCRIPTION_TYPE_SAVED;

        public static SubscriptionType fromInteger(int id){
            // Defaults to SUBSCRIPTION_TYPE_FEED, so id 0 and any id outside 0 to 4, such as 7,
            // both yield the feed type.
            SubscriptionType type = SUBSCRIPTION_TYPE_FEED;
            switch (id){
                case 0:
                    type = SUBSCRIPTION_TYPE_FEED;
                    break;
                case 1:
                    type = SUBSCRIPTION_TYPE_COLUMNIST;
                    break;
                case 2:
                    type = SUBSCRIPTION_TYPE_BLOG;
                    break;
                case 3:
                    type = SUBSCRIPTION_TYPE_TWITTER;
                    break;
                case 4:
                    type = SUBSCRIPTION_TYPE_SAVED;
                    break;
            }
            return type;
        }

        /**
         * Builds a new array on each call with four labels whose positions line up with
         * fromInteger ids 0 to 3; SUBSCRIPTION_TYPE_SAVED (id 4) has no label here.
         */
        public static CharSequence[] getSubscriptionTabNames(){
            return new CharSequence[] {"News", "Columnists", "Blogs", "Twitter"};
        }
    }

    /**
     * Has no fromInteger companion, so ordinal() is the only int mapping these constants have.
     */
    public enum UserState {
        LoggedOut,
        RaltelorUser,
        LoggedIn,
        TEST
    }
}
