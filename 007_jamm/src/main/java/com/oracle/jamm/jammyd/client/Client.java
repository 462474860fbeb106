/*
 * Empty entry point; running it does nothing and returns.
 */
package com.oracle.jamm.jammyd.client;

public class Client {

    public static void main(String[] args) {
    }
}
