/*
 * Stand-in for the capacity planning service that AANCapacityQueryMgr calls; not the real service.
 * It listens on localhost:8085/teamcap/, reads a GetFreeBlocksBySkill_Request (bare or inside a SOAP
 * envelope) and answers with the free blocks of a data file that match it. Basic credentials are
 * not checked. Run: java stubs/TeamCapStub.java [blocks file], default stubs/freeblocks.csv.
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

public class TeamCapStub {

	private static final String NS = "http://www.jalvavik.com/aansluiting/2012/capacity/GetFreeBlocksReq/";

	public static void main(String[] args) throws Exception {
		// One block a row: date, start, stop, available capacity, skill, department,
		// service-area type, service-area value, postcode prefix.
		List<String[]> blocks = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "stubs/freeblocks.csv"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				blocks.add(line.split(","));
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8085), 0);
		server.createContext("/teamcap/", exchange -> {
			int status = 200;
			String reply;
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				Document request = dbf.newDocumentBuilder().parse(exchange.getRequestBody());
				reply = answer(request, blocks, exchange.getRequestHeaders().getFirst("Authorization"));
			} catch (Exception e) {
				status = 400;
				reply = "Bad request: " + e;
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("TeamCapStub: " + blocks.size() + " blocks, listening on http://localhost:8085/teamcap/");
	}

	private static String answer(Document request, List<String[]> blocks, String authorization) {
		LocalDate from = LocalDate.parse(text(request, "StartDate"));
		LocalDate until = from.plusWeeks(Integer.parseInt(text(request, "NumberOfWeeks")));
		List<String> skills = new ArrayList<>();
		NodeList skillNodes = request.getElementsByTagNameNS(NS, "Skill");
		for (int i = 0; i < skillNodes.getLength(); i++) {
			skills.add(skillNodes.item(i).getTextContent());
		}
		String department = text(request, "Department");
		String postcode = text(request, "Postcode");
		NodeList areas = request.getElementsByTagNameNS(NS, "ServiceArea");

		StringBuilder reply = new StringBuilder("<gfb:GetFreeBlocksBySkill_Response xmlns:gfb=\"" + NS + "\">");
		int count = 0;
		for (String[] block : blocks) {
			LocalDate date = LocalDate.parse(block[0]);
			boolean inArea = areas.getLength() == 0;
			for (int i = 0; i < areas.getLength(); i++) {
				Element area = (Element) areas.item(i);
				inArea |= area.getAttribute("type").equals(block[6]) && area.getAttribute("value").equals(block[7]);
			}
			if (!date.isBefore(from) && date.isBefore(until) && skills.contains(block[4]) && inArea
					&& (department == null || department.equals(block[5]))
					&& (postcode == null || postcode.startsWith(block[8]))) {
				count++;
				reply.append("<gfb:Block><gfb:Date>").append(block[0]).append("</gfb:Date>")
						.append("<gfb:StartTime>").append(block[1]).append("</gfb:StartTime>")
						.append("<gfb:StopTime>").append(block[2]).append("</gfb:StopTime>")
						.append("<gfb:AvailableCapacity>").append(block[3]).append("</gfb:AvailableCapacity>")
						.append("<gfb:ServiceArea type=\"").append(block[6]).append("\" value=\"").append(block[7]).append("\"/>")
						.append("</gfb:Block>");
			}
		}
		String user = authorization == null ? "-"
				: new String(Base64.getDecoder().decode(authorization.substring("Basic ".length())), StandardCharsets.UTF_8).split(":", 2)[0];
		System.out.println("user " + user + ", date " + from + ", skill " + skills + ": " + count + " blocks");
		return reply.append("</gfb:GetFreeBlocksBySkill_Response>").toString();
	}

	// The text of the first request element of this name, or null where the request has none.
	private static String text(Document request, String name) {
		NodeList nodes = request.getElementsByTagNameNS(NS, name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}
