/*
 * Command-line driver that runs electronic-document operations through a shared connection pool.
 * Each instance method opens a pooled session with the given credentials and the /tmp/de
 * configuration folder, then gets the single connection for that integer session id. It runs one
 * service call with that same id and disconnects in a finally block, so the session is released
 * even when the call throws. main reads user, pwd and entidad with Commons CLI and checks that a
 * config folder exists under the system temp directory. It then dispatches on a fixed action
 * string, and the send path chains generation into sending.
 */
package com.evvadex.py.fe;

import com.acqua.py.fe.exception.FESingleException;
import com.acqua.py.fe.model.ConsultaDESIFENResponse;
import com.acqua.py.fe.model.ConsultaLoteDESIFENResponse;
import com.acqua.py.fe.model.ConsultaRUCSIFENResponse;
import com.acqua.py.fe.model.DBDEDetail;
import com.acqua.py.fe.model.DBDEHeader;
import com.acqua.py.fe.model.DBDEKeyByFecha;
import com.acqua.py.fe.model.EnvioDESIFENResponse;
import com.acqua.py.fe.model.EnvioLoteDESIFENResponse;
import com.acqua.py.fe.model.GeneracionDEResponse;
import com.acqua.py.fe.model.GeneracionEventoSIFENResponse;
import com.acqua.py.fe.poolconnection.FEPoolConnections;
import com.acqua.py.fe.service.FESingleConnection;
import com.acqua.py.fe.sifen.core.fields.request.event.TgGroupTiEvt;
import com.acqua.py.fe.sifen.core.fields.request.event.TrGeVeCan;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FEServiceMain {

	/**
	 * Shared by main and recuperarListaDEByFecha for progress messages and results.
	 */
	private static final Logger logger = LoggerFactory.getLogger(FEServiceMain.class);
	
	/**
	 * Builds a document from the XML at fileName; the response outlives the session, which is
	 * disconnected before the caller sees it.
	 */
	public GeneracionDEResponse testGenerarDE(String user, String pwd, String entidad, String fileName) {
		File configurationFolder = new File("/tmp/de");
		// The returned id is the only handle to the session: it is passed to getSingleConnection,
		// to the service call itself and to disconnect.
		int sessionIDWS = FEPoolConnections.getInstance().createConnection(user, pwd, entidad , 0, configurationFolder);
		FESingleConnection wsConnection = FEPoolConnections.getInstance().getSingleConnection(sessionIDWS);
		
		try {
			return wsConnection.generateDEFromFileName(fileName, sessionIDWS);
		} finally {
			FEPoolConnections.getInstance().disconnect(sessionIDWS);
		}
	}
	
	/**
	 * Checks the signature of one fixed saved XML file; the result of validarFirmaDE is discarded
	 * and only the file path is returned.
	 */
	public String testValidarDE(String user, String pwd, String entidad) {
		File configurationFolder = new File("/tmp/de");
		int sessionIDWS = FEPoolConnections.getInstance().createConnection(user, pwd, entidad, 0, configurationFolder);
		FESingleConnection wsConnection = FEPoolConnections.getInstance().getSingleConnection(sessionIDWS);

		String xmlFileNameSaved = "/tmp/de/fe/de_1_12557209_001_001_1234564_de.xml";
		try {
			wsConnection.validarFirmaDE(1, xmlFileNameSaved, "", sessionIDWS);
		} finally {
			FEPoolConnections.getInstance().disconnect(sessionIDWS);
		}

		return xmlFileNameSaved;
	}
	
	
	/**
	 * Sends an already generated document using the id taken from its generation response.
	 * deGenerado is read inside the try, so a null argument throws NullPointerException but the
	 * session is still disconnected.
	 */
	public EnvioDESIFENResponse testEnviarDEaSIFEN(String user, String pwd, String entidad, GeneracionDEResponse deGenerado) {
		File configurationFolder = new File("/tmp/de");
		int sessionIDWS = FEPoolConnections.getInstance().createConnection(user, pwd, entidad , 0, configurationFolder);
		FESingleConnection wsConnection = FEPoolConnections.getInstance().getSingleConnection(sessionIDWS);
		
		try {
			return wsConnection.envioDESifen(deGenerado.getId(), sessionIDWS);
		} finally {
			FEPoolConnections.getInstance().disconnect(sessionIDWS);
		}
	}
		
	/**
	 * Sends several generated documents, identified by their ids, in a single batch call.
	 */
	public EnvioLoteDESIFENResponse testEnviarLoteDeDEaSIFEN(String user, String pwd, String entidad, ArrayList<Integer> idDEs) {
		File configurationFolder = new File("/tmp/de");
		int sessionIDWS = FEPoolConnections.getInstance().createConnection(user, pwd, entidad , 0, configurationFolder);
		FESingleConnection wsConnection = FEPoolConnections.getInstance().getSingleConnection(sessionIDWS);
		
		try {
			return wsConnection.envioLoteDESifen(idDEs, sessionIDWS);
		} finally {
			FEPoolConnections.getInstance().disconnect(sessionIDWS);
		}
	}
	
	
	/**
	 * Queries the state of a batch previously sent, using its batch number.
	 */
	public ConsultaLoteDESIFENResponse testConsultarLoteDeDEaSIFEN(String user, String pwd, String entidad, Long nroLote) {
		File configurationFolder = new File("/tmp/de");
		int sessionIDWS = FEPoolConnections.getInstance().createConnection(user, pwd, entidad , 0, configurationFolder);
		FESingleConnection wsConnection = FEPoolConnections.getInstance().getSingleConnection(sessionIDWS);
		
		try {
			return wsConnection.consultaLoteDE(nroLote, sessionIDWS);
		} finally {
			FEPoolConnections.getInstance().disconnect(sessionIDWS);
		}
	}
	
	/**
	 * Queries a single document by its cdc value.
	 */
	public ConsultaDESIFENResponse testConsultarDeDEaSIFEN(String user, String pwd, String entidad, String cdc) {
		File configurationFolder = new File("/tmp/de");
		int sessionIDWS = FEPoolConnections.getInstance().createConnection(user, pwd, entidad , 0, configurationFolder);
		FESingleConnection wsConnection = FEPoolConnections.getInstance().getSingleConnection(sessionIDWS);
		
		try {
			return wsConnection.consultaDE(cdc, sessionIDWS);
		} finally {
			FEPoolConnections.getInstance().disconnect(sessionIDWS);
		}
	}
	
	/**
	 * Looks up a taxpayer record by its ruc value.
	 */
	public ConsultaRUCSIFENResponse testConsultarRUCDEaSIFEN(String user, String pwd, String entidad, String ruc) {
		File configurationFolder = new File("/tmp/de");
		int sessionIDWS = FEPoolConnections.getInstance().createConnection(user, pwd, entidad , 0, configurationFolder);
		FESingleConnection wsConnection = FEPoolConnections.getInstance().getSingleConnection(sessionIDWS);
		
		try {
			return wsConnection.consultaRUC(ruc, sessionIDWS);
		} finally {
			FEPoolConnections.getInstance().disconnect(sessionIDWS);
		}
	}
	
	/**
	 * Builds a cancellation event and submits it through generarEvento. The event id and reason
	 * are fixed in the code, not taken from the parameters.
	 */
	public GeneracionEventoSIFENResponse testGenerarEventoEaSIFEN(String user, String pwd, String entidad, String ruc) {
		File configurationFolder = new File("/tmp/de");
		int sessionIDWS = FEPoolConnections.getInstance().createConnection(user, pwd, entidad , 0, configurationFolder);
		FESingleConnection wsConnection = FEPoolConnections.getInstance().getSingleConnection(sessionIDWS);
		
		// Build the cancellation event input
		TrGeVeCan trGeVeCan = new TrGeVeCan();
		trGeVeCan.setId("111111111111");
		trGeVeCan.setmOtEve("Motivo de Cancelacion");
		TgGroupTiEvt tgGroupTiEvt = new TgGroupTiEvt();
		// The cancellation record must be attached to the group object, because generarEvento
		// receives only the group.
		tgGroupTiEvt.setrGeVeCan(trGeVeCan);
		
		try {
			return wsConnection.generarEvento(tgGroupTiEvt, sessionIDWS);
		} finally {
			FEPoolConnections.getInstance().disconnect(sessionIDWS);
		}
	}
	
	/**
	 * Fetches the document headers for a fixed date key and logs each header, then each of its
	 * details, then a separator line. If the fetch throws, the exception propagates after the
	 * disconnect and nothing is logged.
	 */
	public void recuperarListaDEByFecha(String user, String pwd, String entidad) {
		File configurationFolder = new File("/tmp/de");
		int sessionIDWS = FEPoolConnections.getInstance().createConnection(user, pwd, entidad , 0, configurationFolder);
		FESingleConnection wsConnection = FEPoolConnections.getInstance().getSingleConnection(sessionIDWS);
		
		
		String fecha = "2018-12-18";
		List<DBDEHeader> listaDE;
		try {
			listaDE = wsConnection.recuperarListaDeDE(new DBDEKeyByFecha(fecha) , sessionIDWS);
		} finally {
			FEPoolConnections.getInstance().disconnect(sessionIDWS);
		}
		
		// The loop runs after the session is closed, so it works only on the returned list and its
		// detail lists.
		for(DBDEHeader de : listaDE) {
			logger.info(de.toString());
			for(DBDEDetail det : de.getDetail()) {
				logger.info(det.toString());
			}
			logger.info("-------------------------------------------------------");
		}
		
	}
	
	/**
	 * Testing entry point. A ParseException or FESingleException is logged at info level instead
	 * of ending the program with an error, and any other exception propagates out of main.
	 */
	public static void main(String[] args) {

		CommandLineParser parser = new DefaultParser();
		Options options = new Options();
		// The long names given here are the keys that hasOption and getOptionValue use below.
		options.addOption("u", "user", true, "User");
		options.addOption("p", "pwd", true, "Password");
		options.addOption("e", "entidad", true, "Entidad");

		logger.info("FEConnectorService Testing connections...");
		

		try {
			// parse the command line arguments
			CommandLine line = parser.parse(options, args);

			if (line != null) {

				// All three options are required; if any one is missing, only the usage text is
				// printed and no connection is attempted.
				if (line.hasOption("user") && line.hasOption("pwd") && line.hasOption("entidad")) {
					logger.info(" user: " + line.getOptionValue("user"));
					logger.info(" pwd: ********");
					logger.info(" entidad: " + line.getOptionValue("entidad"));
					FEServiceMain util = new FEServiceMain();

					logger.info(" ------------------ Verificando Existencia de Configuracion --------------- ");
					// Resolves the temp directory plus "config" and a trailing separator; where
					// the temp directory is /tmp, this gives /tmp/config/.
					File tmpFolder = new File(FileUtils.getTempDirectory().getAbsolutePath()
							.concat(File.separator).concat("config").concat(File.separator));

					// When the folder is absent, the method only logs setup instructions and
					// returns without calling the service.
					if (!tmpFolder.isDirectory()) {
						logger.info("No existe los archivos de configuracion. ");
						logger.info(
								"Ejectuar aplicacion JDEAtinaCreateStdIniFile y copiar los archivos generados en la carpeta temporal:");
						logger.info("   >[" + tmpFolder.getAbsolutePath() + "]");
					} else {

						GeneracionDEResponse generacionDEResponse = null;
						String fileName = "/tmp/de/fe/FE_v150-JBB.xml";
						String fileName02= "/tmp/de/fe/FE_v150.xml";
						// accion is fixed to "Generar DE", so the switch always takes the first
						// case; edit this string to run the send path instead.
						String accion = "Generar DE";
						
								
				
						switch (accion) {
						case "Generar DE":
							generacionDEResponse = util.testGenerarDE(line.getOptionValue("user"), line.getOptionValue("pwd"), line.getOptionValue("entidad"), fileName);
							System.out.println(generacionDEResponse.toString());							
							break;
							
						case "Enviar DE":
							// The send path generates from fileName02 and then sends in a second,
							// separate session, linked only by the id inside generacionDEResponse.
							generacionDEResponse = util.testGenerarDE(line.getOptionValue("user"), line.getOptionValue("pwd"), line.getOptionValue("entidad"),fileName02);
							EnvioDESIFENResponse returnValue = util.testEnviarDEaSIFEN(line.getOptionValue("user"), line.getOptionValue("pwd"), line.getOptionValue("entidad"), generacionDEResponse);
							System.out.println(returnValue.toString());
							
							break;
							
						default:
							// Reached only when accion matches neither case label.
							System.out.println("Opción inválida");

						}

					}
				} else {
					HelpFormatter formatter = new HelpFormatter();
					formatter.printHelp("java -jar FEService.jar", options);
				}

			}
		} catch (ParseException exp) {
			// Parse errors end up here, for example an option given without its required value.
			logger.info("Unexpected exception:" + exp.getMessage());
		} catch (FESingleException exp) {
			logger.info("Unexpected exception:" + exp.getMessage());
		}

	}

}
