/*
 * Formats payment library output as text and passes it to the OutputAppender given at
 * construction; print adds the line break, and printResult lists a result's fields by reflection
 * instead of relying on its toString.
 */
package demo.mapi.ccv.eu.mapi_demo.formatters;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.requests.ResultState;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;

/**
 * Turns results, errors, tickets and terminal lines into readable lines for an output.
 */
public class OutputFormatter {

    public interface OutputAppender {
        void append(String text);
    }

    private final OutputAppender appender;

    public OutputFormatter(OutputAppender appender) {
        this.appender = appender;
    }

    public void print(String text) {
        appender.append(text + "\n");
    }

    /**
     * Prints every field of the result that is set; prints nothing for no result.
     */
    public void printResult(Result result) {
        if (result == null) {
            return;
        }
        StringBuilder text = new StringBuilder(result.getClass().getSimpleName()).append('\n');
        // Walks from the result's class up to Object, so the class's own fields come first and
        // inherited ones follow, e.g. a subclass field before its parent's fields.
        for (Class<?> type = result.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                Object value = valueOf(field, result);
                // Null values and empty collections count as unset and are left out; other values
                // print through their toString.
                if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                    text.append("  ").append(field.getName()).append(": ").append(value).append('\n');
                }
            }
        }
        appender.append(text.toString());
    }

    private static Object valueOf(Field field, Result result) {
        // Static and synthetic fields are not part of a result's data; setAccessible lets private
        // fields be read, and a field that still can't be read counts as unset.
        if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
            return null;
        }
        try {
            field.setAccessible(true);
            return field.get(result);
        } catch (IllegalAccessException e) {
            return null;
        }
    }

    public void printError(MAPIError error) {
        print("Error: " + error + " (" + error.description() + ")");
    }

    public void printResultState(ResultState resultState) {
        print("Result state: " + resultState);
    }

    public void printTicket(List<String> lines) {
        for (String line : lines) {
            print(line);
        }
    }

    public void printTicketLines(List<TextLine> lines) {
        for (TextLine line : lines) {
            // A line with a menu item prints as "item text", otherwise only the text.
            print(line.getMenuItem() != null ? line.getMenuItem() + " " + line.getText() : line.getText());
        }
    }
}
