/*
 * Keeps the root element of a SIFEN reply and reads its fields by local name, in any namespace and
 * at any depth.
 */
package com.acqua.py.fe.model;

import org.w3c.dom.*;

public abstract class RespuestaSIFEN {

	private Element respuesta;

	public void setRespuesta(Element respuesta) {
		this.respuesta = respuesta;
	}

	/**
	 * Returns the text of the first match in document order, or null when there is none.
	 */
	public static String valor(Element elemento, String nombre) {
		Node nodo = elemento.getElementsByTagNameNS("*", nombre).item(0);
		return nodo == null ? null : nodo.getTextContent();
	}

	public String getdEstRes() {
		return valor(respuesta, "dEstRes");
	}

	public Long getdProtConsLote() {
		String lote = valor(respuesta, "dProtConsLote");
		// Non-numeric text throws NumberFormatException.
		return lote == null ? null : Long.valueOf(lote);
	}

	@Override
	public String toString() {
		// Lists each descendant whose first child is text, for example " dCodRes=0300 dMsgRes=Lote
		// recibido".
		String texto = getClass().getSimpleName();
		NodeList campos = respuesta.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < campos.getLength(); i++) {
			if (campos.item(i).getFirstChild() instanceof Text) {
				texto += " " + campos.item(i).getLocalName() + "=" + campos.item(i).getTextContent();
			}
		}
		return texto;
	}
}
