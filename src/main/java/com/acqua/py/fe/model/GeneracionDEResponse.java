/*
 * Result of generateDEFromFileName, carrying the values of the header row just inserted.
 */
package com.acqua.py.fe.model;

public class GeneracionDEResponse extends DBDEHeader {

	public GeneracionDEResponse(int id, String cdc, String fecha, String estado, String archivo) {
		super(id, cdc, fecha, estado, archivo);
	}
}
