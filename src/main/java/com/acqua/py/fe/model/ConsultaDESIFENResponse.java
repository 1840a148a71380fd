/*
 * Reply to a query by CDC sent by consultaDE; all parsing is inherited.
 */
package com.acqua.py.fe.model;

public class ConsultaDESIFENResponse extends RespuestaSIFEN {
}
