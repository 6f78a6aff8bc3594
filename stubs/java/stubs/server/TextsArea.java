/*
 * Part of the stand-in for the MIDlet's server: areas "help" (op "gethelps": all help texts) and
 * "call02" (op "gettexts": the text set named by "texts", e.g. "call02info"). Texts come from
 * stubs/data/help.txt and stubs/data/NAME.txt: a line "== heading" starts a text, the lines up to
 * the next heading are its body. The reply is a String[] {heading, body, heading, body, ...}.
 */
package stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.DataMap;

public class TextsArea implements Area {
    @Override
    public void handle(String op, DataMap request, DataMap reply, Session session) throws IOException {
        if ("gethelps".equals(op)) {
            reply.put("helps", read("help.txt"));
        } else if ("gettexts".equals(op)) {
            String name = (String) request.get("texts");
            if (name == null || !name.matches("[A-Za-z0-9_]+")) {
                reply.put("error", "Tuntematon tekstijoukko: " + name);
                return;
            }
            reply.put("texts", read(name + ".txt"));
        } else {
            reply.put("error", "Tuntematon toiminto: " + op);
        }
    }

    static String[] read(String file) throws IOException {
        List<String> texts = new ArrayList<>();
        StringBuilder body = null;
        for (String line : DataFiles.lines(file)) {
            if (line.startsWith("== ")) {
                if (body != null) {
                    texts.add(body.toString().trim());
                }
                texts.add(line.substring(3).trim());
                body = new StringBuilder();
            } else if (body != null) {
                body.append(line).append('\n');
            }
        }
        if (body != null) {
            texts.add(body.toString().trim());
        }
        return texts.toArray(new String[0]);
    }
}
