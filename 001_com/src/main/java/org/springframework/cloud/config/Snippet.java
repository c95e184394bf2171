/*
 * Declares an empty public class with no fields or methods.
 */
package org.springframework.cloud.config;

public class Snippet {

}
