/*
 * ControllerStub: a plain stand-in for the storage ventilation controllers the app monitors (a
 * device, which is not rebuilt here). It serves the app's HTTP requests on 127.0.0.1, one port per
 * controller, from state that the app's posted commands change: sessions and login, device
 * discovery, system and sensor data, setpoints, equipment switches and alarms. Every controller
 * runs in potato mode.
 *
 *   java stubs/ControllerStub.java PORT,MAC,NAME,PASSWORD,LTXVERSION [PORT,MAC,NAME,PASSWORD,LTXVERSION ...]
 *
 * A PORT of 0 takes a free port. It prints "listening PORT MAC" for each controller, then "ready".
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ControllerStub {
	static final String HOST = "127.0.0.1";
	static final List<Controller> controllers = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		for (String arg : args) {
			String[] field = arg.split(",");
			Controller controller = new Controller(field[1], field[2], field[3], field[4]);
			HttpServer server = HttpServer.create(new InetSocketAddress(HOST, Integer.parseInt(field[0])), 0);
			server.createContext("/", controller::handle);
			server.start();
			controller.port = server.getAddress().getPort();
			controllers.add(controller);
			System.out.println("listening " + controller.port + " " + controller.mac);
		}
		System.out.println("ready");
	}

	/** Splits a query or form body and URL-decodes its values, as a form reader does. */
	static Map<String, String> fields(String text) {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).trim());
		}
		return map;
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String discovery() {
		List<String> devices = new ArrayList<>();
		for (Controller c : controllers) {
			devices.add("{\"SysInfo\":" + quote(String.join(",", c.mac, HOST, HOST, "" + c.port, c.name)) + "}");
		}
		return "{\"DeviceDiscovery\":[" + String.join(",", devices) + "]}";
	}

	static class Controller {
		final String mac, name, password, ltxVersion;
		int port;
		final Map<String, String> sessions = new HashMap<>();
		int nextSession = 1000;

		double plenumTemp = 38.6, plenumTempSet = 38, outsideTemp = 35.2, returnTemp = 39.1;
		int plenumHumid = 94, plenumHumidSet = 95, outsideHumid = 71, returnHumid = 92, co2 = 850, co2Set = 1000;
		boolean fan = true, climacell = true, humid1 = true, humid2 = false, light1 = true, light2 = false, stopped = false;
		final List<String> alarms = new ArrayList<>(Arrays.asList("Plenum humidity low", "Bay door open"));

		Controller(String mac, String name, String password, String ltxVersion) {
			this.mac = mac;
			this.name = name;
			this.password = password;
			this.ltxVersion = ltxVersion;
		}

		synchronized void handle(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			String reply = null;
			if (exchange.getRequestMethod().equals("GET") && path.equals("/get/TelrafenMobile.jsp")) {
				reply = get(fields(exchange.getRequestURI().getRawQuery()));
			} else if (exchange.getRequestMethod().equals("POST")) {
				reply = post(path, fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			}
			byte[] body = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}

		/** The session's authorisation level: "0" after a good login, "-1" before, "-2" after a wrong password. */
		String level(Map<String, String> request) {
			return sessions.getOrDefault(request.get("SessionID"), "-1");
		}

		String get(Map<String, String> request) {
			switch (request.getOrDefault("RequestID", "")) {
			case "100":
				return discovery();
			case "200":
				String session = "" + nextSession++;
				sessions.put(session, "-1");
				return "{\"SessionID\":" + session + ",\"pgmLevel\":1}";
			case "201":
				return level(request).equals("0") ? systemData() : level(request) + "\n";
			case "202":
				return level(request).equals("0") ? sensorData() : level(request) + "\n";
			default:
				return null;
			}
		}

		String post(String path, Map<String, String> form) {
			String session = form.get("SessionID");
			if (path.equals("/cgi/PostDlr.jsp")) {
				if (sessions.containsKey(session) && "login".equals(form.get("dlr"))) {
					sessions.put(session, password.equals(form.get("dlr1")) ? "0" : "-2");
				}
			} else if (!path.equals("/cgi/PostTelrafen.jsp") && !path.equals("/cgi/PostClearAlarms.jsp")) {
				return null;
			} else if (level(form).equals("0")) {
				if ("ClearAlarm".equals(form.get("ClearAlarm"))) alarms.clear();
				if (form.containsKey("PlenumTempSet")) plenumTempSet = Double.parseDouble(form.get("PlenumTempSet"));
				if (form.containsKey("PlenumHumidSet")) plenumHumidSet = Integer.parseInt(form.get("PlenumHumidSet"));
				fan = on(form, "fanBtn", fan);
				climacell = on(form, "climacellBtn", climacell);
				humid1 = on(form, "humid1PumpBtn", humid1);
				humid2 = on(form, "humid2PumpBtn", humid2);
				light1 = on(form, "lights1Btn", light1);
				light2 = on(form, "lights2Btn", light2);
				if (form.containsKey("remoteStop")) stopped = form.get("remoteStop").equals("Stop");
			}
			return level(form) + "\n";
		}

		static boolean on(Map<String, String> form, String key, boolean current) {
			return form.containsKey(key) ? form.get(key).equals("On") : current;
		}

		boolean running() {
			return fan && !stopped;
		}

		/** The controller's RunMode number: remote off 20, fan switched off 13, cooling 4 or recirculating 6. */
		int runMode() {
			if (stopped) return 20;
			if (!fan) return 13;
			return outsideTemp < plenumTempSet - 1 ? 4 : 6;
		}

		String systemData() {
			// The plenum moves a tenth of a degree towards its setpoint at each reading while air moves.
			if (running() && Math.abs(plenumTemp - plenumTempSet) >= 0.1) {
				plenumTemp += plenumTemp > plenumTempSet ? -0.1 : 0.1;
			}
			String[] equipment = new String[60];
			Arrays.fill(equipment, "0");
			equipment[3] = climacell ? "2" : "0";
			equipment[5] = "1";
			equipment[8] = "1";
			equipment[10] = "1";
			equipment[11] = humid1 ? "1" : "0";
			equipment[13] = "1";
			equipment[14] = humid2 ? "1" : "0";
			equipment[37] = stopped ? "1" : "0";
			equipment[56] = light1 ? "0" : "1";
			equipment[58] = light2 ? "0" : "1";
			String mainData = String.join(",", t(plenumTemp), "" + plenumHumid, t(outsideTemp), t(plenumTemp - 0.3),
					"" + outsideHumid, "" + (plenumHumid - 1), t(plenumTempSet - 2), "" + returnHumid, t(returnTemp), "" + co2,
					running() ? "100" : "Off", runMode() == 4 ? "60" : "--", "0", "0", "" + plenumHumid);
			return "{" + String.join(",",
					"\"MAC\":" + quote(mac),
					"\"LtxVersion\":" + quote(ltxVersion),
					"\"AlarmData\":" + quote(String.join(",", alarms)),
					"\"CurrentMode\":" + quote(runMode() + ",0"),
					"\"HumidModes\":" + quote("2,2," + (climacell ? "2" : "1")),
					"\"MainData\":" + quote(mainData),
					"\"PgmData\":" + quote(t(plenumTempSet) + "," + plenumHumidSet + ",0,0,0"),
					"\"P2BasicSetupData\":" + quote(name + ",0,0,0,0,0,0,0,0,0,0"),
					"\"EquipStatusData\":" + quote(String.join(",", equipment)),
					"\"AirCureData\":" + quote("55,0,90,95"),
					"\"PlenTempDevData\":" + quote("0,0,0,0,50,60"),
					"\"Co2PurgeData\":" + quote("2,0,0,0," + co2Set + ",0,0"),
					"\"DailyFanRun\":" + quote(running() ? "18.5" : "0"),
					"\"TotalFanRun\":" + quote("1234.5,0")) + "}";
		}

		/** Pile sensors as reading,unit pairs (0 degrees, 1 percent); the labels are padded to the same length. */
		String sensorData() {
			String data = t(plenumTemp + 0.5) + ",0," + t(plenumTemp + 0.9) + ",0," + plenumHumid + ",1";
			StringBuilder labels = new StringBuilder("T1,-,T2,-,RH,-");
			while (labels.length() < data.length()) labels.append('-');
			return "{\"MAC\":" + quote(mac) + ",\"PileTempsLabels\":" + quote(labels.toString())
					+ ",\"PileTempsData\":" + quote(data) + "}";
		}

		static String t(double value) {
			return String.format(Locale.US, "%.1f", value);
		}
	}
}
