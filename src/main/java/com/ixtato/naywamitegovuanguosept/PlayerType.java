/*
 * Enumerates player kinds; streaming is the only one.
 */
package com.ixtato.naywamitegovuanguosept;

public enum PlayerType {
	STREAM
}
