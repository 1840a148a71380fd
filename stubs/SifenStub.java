// Stand-in for SIFEN (not the real service): `java stubs/SifenStub.java PORT`; state is kept in memory.
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class SifenStub {

	static Map<String, String> estados = new HashMap<>(), rucs = new HashMap<>(), lotes = new HashMap<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", http -> {
			try {
				Node op = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(http.getRequestBody()).getDocumentElement().getFirstChild().getFirstChild();
				byte[] b = ("<Envelope xmlns=\"http://www.w3.org/2003/05/soap-envelope\"><Body><r>" + responder((Element) op) + "</r></Body></Envelope>").getBytes("UTF-8");
				http.sendResponseHeaders(200, b.length);
				http.getResponseBody().write(b);
			} catch (Exception e) {
				http.sendResponseHeaders(500, -1);
			}
			http.close();
		});
		server.start();
		System.out.println("http://localhost:" + server.getAddress().getPort() + "/");
	}

	static String responder(Element op) {
		NodeList des = op.getElementsByTagName("rDE");
		String r = "", cdc = valor(op, "Id");
		switch (op.getTagName()) {
		case "rEnviDe":
			return recibir((Element) des.item(0));
		case "rEnvioLote":
			for (int i = 0; i < des.getLength(); i++) {
				r += "<gResProcLote>" + recibir((Element) des.item(i)) + "</gResProcLote>";
			}
			if (r.isEmpty()) {
				return res("0301", "Lote sin DE");
			}
			lotes.put("" + (lotes.size() + 1), r);
			return res("0300", "Lote recibido") + campo("dProtConsLote", lotes.size());
		case "rEnviConsLoteDe":
			r = lotes.get(valor(op, "dProtConsLote"));
			return r == null ? res("0360", "Lote inexistente") : res("0362", "Lote concluido") + r;
		case "rEnviConsDeRequest":
			r = estados.get(valor(op, "dCDC"));
			return r == null ? res("0420", "CDC inexistente") : res("0422", "CDC encontrado") + campo("dEstRes", r);
		case "rEnviConsRUC":
			r = rucs.get(valor(op, "dRUCCons"));
			return r == null ? res("0500", "RUC inexistente") : res("0502", "RUC encontrado") + campo("dRazCons", r);
		}
		if (valor(op, "SignatureValue") == null || !estados.containsKey(cdc)) {
			return res("4003", "Evento rechazado") + campo("dEstRes", "Rechazado");
		}
		estados.put(cdc, "Cancelado");
		return res("0600", "Evento registrado") + campo("dEstRes", "Aprobado");
	}

	static String recibir(Element rDE) {
		String cdc = ((Element) rDE.getElementsByTagName("DE").item(0)).getAttribute("Id");
		String error = valor(rDE, "SignatureValue") == null ? "DE sin firma" : estados.containsKey(cdc) ? "CDC duplicado" : null;
		if (error != null) {
			return res("1001", error) + campo("id", cdc) + campo("dEstRes", "Rechazado");
		}
		estados.put(cdc, "Aprobado");
		rucs.put(valor(rDE, "dRucEm"), valor(rDE, "dNomEmi"));
		rucs.put(valor(rDE, "dRucRec"), valor(rDE, "dNomRec"));
		return res("0260", "DE aprobado") + campo("id", cdc) + campo("dEstRes", "Aprobado");
	}

	static String valor(Element elemento, String nombre) {
		Node nodo = elemento.getElementsByTagName(nombre).item(0);
		return nodo == null ? null : nodo.getTextContent();
	}

	static String res(String codigo, String mensaje) {
		return campo("dCodRes", codigo) + campo("dMsgRes", mensaje);
	}

	static String campo(String nombre, Object valor) {
		return "<" + nombre + ">" + valor.toString().replace("&", "&amp;").replace("<", "&lt;") + "</" + nombre + ">";
	}
}
