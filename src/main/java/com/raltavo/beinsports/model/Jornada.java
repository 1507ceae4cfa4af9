/*
 * Vods subtype that adds Java Serializable and no fields or methods.
 */
package com.raltavo.beinsports.model;

import java.io.Serializable;

public class Jornada extends Vods implements Serializable {

}
