/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.belbevik.the_attack;

public class LogFileModule {

}
