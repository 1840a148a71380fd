/*
 * Reply to the query sent by consultaRUC; all parsing is inherited.
 */
package com.acqua.py.fe.model;

public class ConsultaRUCSIFENResponse extends RespuestaSIFEN {
}
