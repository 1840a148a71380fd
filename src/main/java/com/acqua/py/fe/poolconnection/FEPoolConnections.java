/*
 * Process-wide list of sessions in which a session ID is the list position plus one.
 */
package com.acqua.py.fe.poolconnection;

import com.acqua.py.fe.service.FESingleConnection;

import java.io.File;
import java.util.*;

public class FEPoolConnections {

	private static final FEPoolConnections instance = new FEPoolConnections();

	private List<FESingleConnection> sesiones = new ArrayList<>();

	public static FEPoolConnections getInstance() {
		return instance;
	}

	/**
	 * The new list size is the ID, so the first connection gets 1.
	 */
	public int createConnection(String user, String pwd, String entidad, int tipo, File configurationFolder) {
		sesiones.add(new FESingleConnection(user, pwd, entidad, configurationFolder));
		return sesiones.size();
	}

	public FESingleConnection getSingleConnection(int sessionID) {
		return sesiones.get(sessionID - 1);
	}

	/**
	 * The slot becomes null so later IDs keep their positions; disconnecting the same ID twice
	 * throws NullPointerException.
	 */
	public void disconnect(int sessionID) {
		sesiones.set(sessionID - 1, null).close();
	}
}
