/*
 * Reply to sending several stored DEs in one request; all parsing is inherited.
 */
package com.acqua.py.fe.model;

public class EnvioLoteDESIFENResponse extends RespuestaSIFEN {
}
