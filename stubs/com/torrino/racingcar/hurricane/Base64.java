/*
 * Stand-in for the decoder of the hidden ad-server addresses in AdVariable. They stay hidden: it decodes nothing.
 * decode() hands back the bytes of the system property whose name is its argument, empty when unset: that is
 * the setting with which a run points AdVariable.POPADURL and QUITADURL at the ad-server stand-in on loopback.
 */
package com.torrino.racingcar.hurricane;

public class Base64 {
	public static byte[] decode(String setting) {
		return System.getProperty(setting, "").getBytes();
	}
}
