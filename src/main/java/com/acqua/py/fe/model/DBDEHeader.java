/*
 * One DE_HEADER row together with its DE_DETAIL lines, which callers append through the live list
 * that getDetail returns; toString prints only the header fields.
 */
package com.acqua.py.fe.model;

import java.util.*;

public class DBDEHeader {

	private int id;
	private String cdc, fecha, estado, archivo;
	private List<DBDEDetail> detail = new ArrayList<>();

	public DBDEHeader(int id, String cdc, String fecha, String estado, String archivo) {
		this.id = id;
		this.cdc = cdc;
		this.fecha = fecha;
		this.estado = estado;
		this.archivo = archivo;
	}

	public int getId() {
		return id;
	}

	public List<DBDEDetail> getDetail() {
		return detail;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [id=" + id + ", cdc=" + cdc + ", fecha=" + fecha + ", estado=" + estado + ", archivo=" + archivo + "]";
	}
}
