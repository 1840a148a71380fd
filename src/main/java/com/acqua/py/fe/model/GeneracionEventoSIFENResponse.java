/*
 * Reply to the signed event request that generarEvento posts; all parsing is inherited.
 */
package com.acqua.py.fe.model;

public class GeneracionEventoSIFENResponse extends RespuestaSIFEN {
}
