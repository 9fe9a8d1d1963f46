/*
 * Defines a one-way conversion in which convert turns an E value into a T.
 */
package com.raltelor.medpulse.Interfaces;

public interface IConverter<T,E> {
    T convert(E value);
}
