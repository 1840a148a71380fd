/*
 * Reply to sending one stored DE; its dEstRes becomes that row's ESTADO.
 */
package com.acqua.py.fe.model;

public class EnvioDESIFENResponse extends RespuestaSIFEN {
}
