package com.raltelor.medpulse.Models;

/**
 * Small mutable value holders for returning two or three values at once.
 */
public class Tuples {

    public static class Tuple<T1, T2> {
        public T1 item1;
        public T2 item2;

        public Tuple(T1 item1, T2 item2) {
            this.item1 = item1;
            this.item2 = item2;
        }
    }

    public static class Triple<T1, T2, T3> {
        public T1 item1;
        public T2 item2;
        public T3 item3;

        public Triple(T1 item1, T2 item2, T3 item3) {
            this.item1 = item1;
            this.item2 = item2;
            this.item3 = item3;
        }
    }
}
