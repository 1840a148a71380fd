/*
 * Runs one session against a local H2 database and the SIFEN service named by sifen.url.
 * generateDEFromFileName signs a DE, saves the signed copy and stores its header and items. The
 * send and query methods build a SOAP request with peticion, which embeds stored DE files by
 * database ID, post it with enviarSIFEN and wrap the reply in a RespuestaSIFEN subclass. Every
 * public method runs inside ejecutar, so failures surface as FESingleException.
 */
package com.acqua.py.fe.service;

import static com.acqua.py.fe.model.RespuestaSIFEN.valor;

import com.acqua.py.fe.exception.FESingleException;
import com.acqua.py.fe.model.*;
import com.acqua.py.fe.sifen.core.fields.request.event.TgGroupTiEvt;

import java.io.*;
import java.net.*;
import java.security.*;
import java.sql.*;
import java.util.*;
import java.util.concurrent.Callable;

import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.*;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.*;
import javax.xml.transform.stream.*;

import org.w3c.dom.*;

public class FESingleConnection {

	private static final String NS = "http://ekuatia.set.gov.py/sifen/xsd", SOAP = "http://www.w3.org/2003/05/soap-envelope";

	private Properties propiedades = new Properties();
	private Connection conexion;
	/**
	 * Entry of the keystore's first alias; firmar signs with it and validarFirmaDE checks against
	 * its certificate.
	 */
	private KeyStore.PrivateKeyEntry clave;

	/**
	 * Properties are loaded first because they name the keystore and its password. The database is
	 * configurationFolder/entidad, so /tmp/de with PRUEBA gives the file PRUEBA.mv.db there, and
	 * IF NOT EXISTS keeps the rows of an existing database.
	 */
	public FESingleConnection(String user, String pwd, String entidad, File configurationFolder) {
		ejecutar(() -> {
			try (Reader reader = new FileReader(new File(configurationFolder, "fe.properties"))) {
				propiedades.load(reader);
			}
			char[] keystorePwd = propiedades.getProperty("keystore.pwd").toCharArray();
			KeyStore keystore = KeyStore.getInstance(new File(propiedades.getProperty("keystore")), keystorePwd);
			clave = (KeyStore.PrivateKeyEntry) keystore.getEntry(keystore.aliases().nextElement(), new KeyStore.PasswordProtection(keystorePwd));
			conexion = DriverManager.getConnection("jdbc:h2:" + new File(configurationFolder, entidad).getAbsolutePath(), user, pwd);
			return sql("CREATE TABLE IF NOT EXISTS DE_HEADER(ID INT AUTO_INCREMENT PRIMARY KEY, CDC VARCHAR, FECHA DATE, ESTADO VARCHAR, ARCHIVO VARCHAR);"
					+ "CREATE TABLE IF NOT EXISTS DE_DETAIL(ID_DE INT, DESCRIPCION VARCHAR, CANTIDAD DECIMAL(15,4), PRECIO_UNITARIO DECIMAL(15,4))");
		});
	}

	/**
	 * The signed document goes to a new file beside the source: iTiDE 1, dRucEm 12557209, dEst
	 * 001, dPunExp 001 and dNumDoc 1234564 give de_1_12557209_001_001_1234564_de.xml. The DE's Id
	 * becomes the CDC, and the first ten characters of dFeEmiDE become the date.
	 */
	public GeneracionDEResponse generateDEFromFileName(String fileName, int sessionID) {
		return ejecutar(() -> {
			Document doc = builder().parse(fileName);
			Element de = (Element) doc.getElementsByTagNameNS("*", "DE").item(0);
			firmar(de);
			File archivo = new File(new File(fileName).getParentFile(), String.join("_", "de", valor(de, "iTiDE"), valor(de, "dRucEm"),
					valor(de, "dEst"), valor(de, "dPunExp"), valor(de, "dNumDoc"), "de.xml"));
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(archivo));
			String cdc = de.getAttribute("Id"), fecha = valor(de, "dFeEmiDE").substring(0, 10);
			ResultSet id = sql("INSERT INTO DE_HEADER VALUES(DEFAULT, ?, ?, ?, ?)", cdc, fecha, "Generado", archivo.getPath());
			// Moves to the generated-keys row so getInt(1) reads the new header ID.
			id.next();
			NodeList items = de.getElementsByTagNameNS("*", "gCamItem");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				sql("INSERT INTO DE_DETAIL VALUES(?, ?, ?, ?)", id.getInt(1), valor(item, "dDesProSer"), valor(item, "dCantProSer"), valor(item, "dPUniProSer"));
			}
			return new GeneracionDEResponse(id.getInt(1), cdc, fecha, "Generado", archivo.getPath());
		});
	}

	/**
	 * Marking Id as an ID attribute lets the signature's #Id reference resolve. The check uses
	 * this session's own certificate, so a different key or content changed after signing fails
	 * with Firma invalida, which ejecutar passes on unchanged.
	 */
	public void validarFirmaDE(int tipoDE, String xmlFileName, String xmlDE, int sessionID) {
		ejecutar(() -> {
			Document doc = builder().parse(xmlFileName);
			((Element) doc.getElementsByTagNameNS("*", "DE").item(0)).setIdAttribute("Id", true);
			DOMValidateContext contexto = new DOMValidateContext(clave.getCertificate().getPublicKey(), doc.getElementsByTagNameNS("*", "Signature").item(0));
			if (!XMLSignatureFactory.getInstance().unmarshalXMLSignature(contexto).validate(contexto)) {
				throw new FESingleException("Firma invalida: " + xmlFileName, null);
			}
			return null;
		});
	}

	/**
	 * Loads each header on that date, then its detail rows through a second query; columns are
	 * read by position in table order.
	 */
	public List<DBDEHeader> recuperarListaDeDE(DBDEKeyByFecha key, int sessionID) {
		return ejecutar(() -> {
			List<DBDEHeader> lista = new ArrayList<>();
			ResultSet rs = sql("SELECT * FROM DE_HEADER WHERE FECHA = ?", key.getFecha());
			while (rs.next()) {
				DBDEHeader de = new DBDEHeader(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
				ResultSet items = sql("SELECT * FROM DE_DETAIL WHERE ID_DE = ?", rs.getInt(1));
				while (items.next()) {
					de.getDetail().add(new DBDEDetail(items.getString(2), items.getString(3), items.getString(4)));
				}
				lista.add(de);
			}
			return lista;
		});
	}

	/**
	 * Copies the reply's dEstRes into ESTADO; a reply without dEstRes sets ESTADO to null.
	 */
	public EnvioDESIFENResponse envioDESifen(int id, int sessionID) {
		return ejecutar(() -> {
			var respuesta = enviarSIFEN(peticion("rEnviDe", "xDE", null, List.of(id)), new EnvioDESIFENResponse());
			sql("UPDATE DE_HEADER SET ESTADO = ? WHERE ID = ?", respuesta.getdEstRes(), id);
			return respuesta;
		});
	}

	/**
	 * All DE files go under one xDE element, and no ESTADO is updated here.
	 */
	public EnvioLoteDESIFENResponse envioLoteDESifen(ArrayList<Integer> idDEs, int sessionID) {
		return ejecutar(() -> enviarSIFEN(peticion("rEnvioLote", "xDE", null, idDEs), new EnvioLoteDESIFENResponse()));
	}

	public ConsultaLoteDESIFENResponse consultaLoteDE(Long nroLote, int sessionID) {
		return ejecutar(() -> enviarSIFEN(peticion("rEnviConsLoteDe", "dProtConsLote", "" + nroLote, List.of()), new ConsultaLoteDESIFENResponse()));
	}

	public ConsultaDESIFENResponse consultaDE(String cdc, int sessionID) {
		return ejecutar(() -> enviarSIFEN(peticion("rEnviConsDeRequest", "dCDC", cdc, List.of()), new ConsultaDESIFENResponse()));
	}

	public ConsultaRUCSIFENResponse consultaRUC(String ruc, int sessionID) {
		return ejecutar(() -> enviarSIFEN(peticion("rEnviConsRUC", "dRUCCons", ruc, List.of()), new ConsultaRUCSIFENResponse()));
	}

	public GeneracionEventoSIFENResponse generarEvento(TgGroupTiEvt evento, int sessionID) {
		return ejecutar(() -> {
			// Builds Envelope/Body/rEnviEventoDe/dEvReg/gGroupGesEve/rGesEve/rEve by nesting hijo
			// calls on the element that peticion returns.
			Element rEve = hijo(hijo(hijo(peticion("rEnviEventoDe", "dEvReg", null, List.of()), "gGroupGesEve", null), "rGesEve", null), "rEve", null);
			rEve.setAttribute("Id", "" + System.currentTimeMillis());
			Element rGeVeCan = hijo(hijo(rEve, "gGroupTiEvt", null), "rGeVeCan", null);
			hijo(rGeVeCan, "Id", evento.getrGeVeCan().getId());
			hijo(rGeVeCan, "mOtEve", evento.getrGeVeCan().getmOtEve());
			// Signing has to come after the last field, because the digest covers rEve as it
			// stands at that moment.
			firmar(rEve);
			return enviarSIFEN(rEve, new GeneracionEventoSIFENResponse());
		});
	}

	public void close() {
		ejecutar(() -> {
			conexion.close();
			return null;
		});
	}

	/**
	 * The element needs an Id attribute, or setIdAttribute throws DOMException. Signing uses a
	 * SHA-256 digest, exclusive canonicalization and RSA-SHA256, puts the X.509 certificate in
	 * KeyInfo and appends the Signature to the element's parent, after the element.
	 */
	private void firmar(Element elemento) throws Exception {
		elemento.setIdAttribute("Id", true);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance();
		Reference ref = factory.newReference("#" + elemento.getAttribute("Id"), factory.newDigestMethod(DigestMethod.SHA256, null),
				List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
		SignedInfo signedInfo = factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(ref));
		factory.newXMLSignature(signedInfo, factory.getKeyInfoFactory().newKeyInfo(List.of(factory.getKeyInfoFactory().newX509Data(List.of(clave.getCertificate())))))
				.sign(new DOMSignContext(clave.getPrivateKey(), elemento.getParentNode()));
	}

	/**
	 * Returns the campo element of a fresh Envelope/Body/operacion/campo document; callers post
	 * its owner document. Each ID's stored file root is copied into campo in list order, and an ID
	 * with no header row fails at getString.
	 */
	private Element peticion(String operacion, String campo, String valor, List<Integer> ids) throws Exception {
		Document doc = builder().newDocument();
		Node body = doc.appendChild(doc.createElementNS(SOAP, "env:Envelope")).appendChild(doc.createElementNS(SOAP, "env:Body"));
		Element elemento = hijo((Element) body.appendChild(doc.createElementNS(NS, operacion)), campo, valor);
		for (int id : ids) {
			ResultSet rs = sql("SELECT ARCHIVO FROM DE_HEADER WHERE ID = ?", id);
			rs.next();
			elemento.appendChild(doc.importNode(builder().parse(rs.getString(1)).getDocumentElement(), true));
		}
		return elemento;
	}

	/**
	 * A null texto leaves the new element empty.
	 */
	private static Element hijo(Element padre, String nombre, String texto) {
		Element elemento = (Element) padre.appendChild(padre.getOwnerDocument().createElementNS(NS, nombre));
		elemento.setTextContent(texto);
		return elemento;
	}

	/**
	 * Writing a body makes HttpURLConnection send a POST. An HTTP error status makes
	 * getInputStream throw IOException; otherwise the reply's root element is kept.
	 */
	private <T extends RespuestaSIFEN> T enviarSIFEN(Node peticion, T respuesta) throws Exception {
		HttpURLConnection http = (HttpURLConnection) new URL(propiedades.getProperty("sifen.url")).openConnection();
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(peticion.getOwnerDocument()), new StreamResult(http.getOutputStream()));
		respuesta.setRespuesta(builder().parse(http.getInputStream()).getDocumentElement());
		return respuesta;
	}

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder();
	}

	/**
	 * Binds valores to the ? markers starting at index 1. A query returns its rows and any other
	 * statement returns its generated keys, which is how an INSERT yields its ID.
	 */
	private ResultSet sql(String sql, Object... valores) throws SQLException {
		PreparedStatement st = conexion.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < valores.length; i++) {
			st.setObject(i + 1, valores[i]);
		}
		return st.execute() ? st.getResultSet() : st.getGeneratedKeys();
	}

	/**
	 * Wraps any failure as FESingleException with the original as cause; an FESingleException is
	 * rethrown as it is, so it is never wrapped twice.
	 */
	private static <T> T ejecutar(Callable<T> tarea) {
		try {
			return tarea.call();
		} catch (FESingleException e) {
			throw e;
		} catch (Exception e) {
			throw new FESingleException(e.toString(), e);
		}
	}
}
