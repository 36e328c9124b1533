/*
 * Part of the cling stand-in: one invocation of a service action, with the input arguments the caller
 * sets and the output arguments the control point reads from the device's reply.
 */
package org.fourthline.cling.c.a;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.fourthline.cling.c.d.a_2;
import org.fourthline.cling.c.d.o;

public class e<S extends o> {

    private final a_2<S> action;
    private final Map<String, String> input = new LinkedHashMap<>();
    private final Map<String, b> output = new HashMap<>();

    public e(a_2<S> action) {
        this.action = action;
    }

    public a_2<S> getAction() {
        return action;
    }

    /** Sets an input argument; the value is sent as its string form. */
    public void a(String name, Object value) {
        input.put(name, value == null ? "" : value.toString());
    }

    public Map<String, String> getInput() {
        return input;
    }

    /** The output argument of that name, or null. */
    public b a(String name) {
        return output.get(name);
    }

    public void setOutput(String name, String value) {
        output.put(name, new b(value));
    }
}
