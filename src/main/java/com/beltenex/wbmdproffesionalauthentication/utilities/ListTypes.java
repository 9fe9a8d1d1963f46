/*
 * Enumerates list categories; name() returns these exact lowercase identifiers.
 */
package com.beltenex.wbmdproffesionalauthentication.utilities;

public enum ListTypes {
    countries,
    professions,
    specialty,
    subspecialty,
    occupation,
    school_state,
    school_country,
    school,
    birth_year,
    graduation_year
}
