/*
 * Empty class with no fields or methods; an instance carries no data.
 */
package com.raltavo.beinsports.model;

public class Body {
}
