/*
 * Reply to a query by lot number sent by consultaLoteDE; all parsing is inherited.
 */
package com.acqua.py.fe.model;

public class ConsultaLoteDESIFENResponse extends RespuestaSIFEN {
}
