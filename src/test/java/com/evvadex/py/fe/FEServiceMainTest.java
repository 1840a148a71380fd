/*
 * Runs FEServiceMain end to end against the HTTP server in stubs/SifenStub.java. iniciar deletes
 * the PRUEBA H2 file, copies the sample DE to JBB, starts the server, writes fe.properties with
 * the server's URL and sends stdout and stderr into salida, which the tests search. The server
 * process and its state last for the whole class.
 */
package com.evvadex.py.fe;

import static org.apache.commons.io.FileUtils.*;
import static org.junit.Assert.*;

import com.acqua.py.fe.exception.FESingleException;

import java.io.*;
import java.util.*;

import org.junit.*;

public class FEServiceMainTest {

	static final String U = "sa", P = "clave", E = "PRUEBA", CDC = "111111111111";
	static final File JBB = new File("/tmp/de/fe/FE_v150-JBB.xml"), DE = new File("/tmp/de/fe/de_1_12557209_001_001_1234564_de.xml");
	/**
	 * Collects output across all tests; only generarValidarYListarDE resets it, so later checks
	 * can match earlier text.
	 */
	static ByteArrayOutputStream salida = new ByteArrayOutputStream();
	static Process sifen;
	FEServiceMain util = new FEServiceMain();

	@BeforeClass
	public static void iniciar() throws IOException {
		new File("/tmp/config").mkdirs();
		new File("/tmp/de/PRUEBA.mv.db").delete();
		copyFile(new File("src/main/resources/FE_v150.xml"), JBB);
		// Port 0 lets the system choose a free port; the server prints its URL as its first line,
		// and that line becomes sifen.url.
		sifen = new ProcessBuilder("java", "stubs/SifenStub.java", "0").start();
		write(new File("/tmp/de/fe.properties"), "keystore.pwd=changeit\nkeystore=" + new File("src/main/resources/fe.p12").getAbsolutePath()
				+ "\nsifen.url=" + new Scanner(sifen.getInputStream()).nextLine(), "UTF-8");
		System.setOut(new PrintStream(salida));
		System.setErr(System.out);
	}

	@AfterClass
	public static void parar() {
		sifen.destroy();
	}

	@Test
	public void usoYConfiguracionAusente() {
		FEServiceMain.main(new String[] { "-e", E });
		assertTrue(salida.toString().contains("usage: java -jar FEService.jar"));
		// With java.io.tmpdir set to /tmp/de the output must name /tmp/de/config; the property is
		// restored afterwards.
		System.setProperty("java.io.tmpdir", "/tmp/de");
		FEServiceMain.main(new String[] { "-u", U, "-p", P, "-e", E });
		System.setProperty("java.io.tmpdir", "/tmp");
		assertTrue(salida.toString().contains("[/tmp/de/config]"));
	}

	@Test
	public void generarValidarYListarDE() throws IOException {
		FEServiceMain.main(new String[] { "-u", U, "-p", P, "-e", E });
		assertTrue(salida.toString().contains("GeneracionDEResponse [id="));
		util.testValidarDE(U, P, E);
		salida.reset();
		util.recuperarListaDEByFecha(U, P, E);
		assertTrue(salida.toString().matches("(?s).*fecha=2018-12-18.*\n.*descripcion=Producto A.*"));
		// Changing text inside the signed DE file must make validation fail, and so must the
		// password otra.
		write(DE, readFileToString(DE, "UTF-8").replace("Producto A", "Producto X"), "UTF-8");
		assertThrows(FESingleException.class, () -> util.testValidarDE(U, P, E));
		assertThrows(FESingleException.class, () -> util.testValidarDE(U, "otra", E));
	}

	@Test
	public void enviarConsultarYCancelarEnSIFEN() throws IOException {
		// Gives every Id attribute the fixed CDC so later queries by CDC can find it; the regex
		// replaces only the digits right after Id=".
		write(JBB, readFileToString(JBB, "UTF-8").replaceAll("Id=\"\\d+", "Id=\"" + CDC), "UTF-8");
		var de = util.testGenerarDE(U, P, E, JBB.getPath());
		assertEquals("Aprobado", util.testEnviarDEaSIFEN(U, P, E, de).getdEstRes());
		// The send method takes an ArrayList, so the List.of result is copied into one.
		Long lote = util.testEnviarLoteDeDEaSIFEN(U, P, E, new ArrayList<>(List.of(de.getId()))).getdProtConsLote();
		assertTrue(util.testConsultarLoteDeDEaSIFEN(U, P, E, lote).toString().contains("id=" + CDC));
		assertEquals("Aprobado", util.testConsultarDeDEaSIFEN(U, P, E, CDC).getdEstRes());
		assertTrue(util.testConsultarRUCDEaSIFEN(U, P, E, "12557209").toString().contains("dRazCons=Empresa de Prueba S.A."));
		assertEquals("Aprobado", util.testGenerarEventoEaSIFEN(U, P, E, null).getdEstRes());
		// After the event the same CDC reports Cancelado, while the local list still shows
		// Aprobado from the send.
		assertEquals("Cancelado", util.testConsultarDeDEaSIFEN(U, P, E, CDC).getdEstRes());
		util.recuperarListaDEByFecha(U, P, E);
		assertTrue(salida.toString().contains("cdc=" + CDC + ", fecha=2018-12-18, estado=Aprobado"));
	}
}
