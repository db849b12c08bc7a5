/*
 * Empty public class that declares no fields or methods.
 */
package org.sydavia.utils.imdb;

public class ImdbProxy {
}
