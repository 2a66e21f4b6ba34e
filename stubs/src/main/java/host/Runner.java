// The runner, the start: does the form platform's part for scripts of host commands, one a line,
// and prints after each what the forms raised (notifications, child forms, menus).
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class Runner {
    private static final ObjectMapper JSON = new ObjectMapper()
            .enable(DeserializationFeature.USE_LONG_FOR_INTS, DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private final PrintStream out;
    private FormView current;

    /** A runner on nothing: no pages, stored rows, registered metadata, table rows or login. */
    public Runner(PrintStream out) {
        this.out = out;
        FormView.closeAll();
        BusinessDataServiceHelper.clear();
        EntityMetadataCache.clear();
        DB.reset();
        RequestContext.get().setCurrUserId(0L);
        RequestContext.get().setOrgId(0L);
    }

    /** Runs the script files named, or standard input when none is. */
    public static void main(String[] args) throws IOException {
        Runner runner = new Runner(System.out);
        if (args.length == 0) {
            runner.run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines().collect(Collectors.toList()));
        }
        for (String file : args) {
            runner.run(Files.readAllLines(Path.of(file)));
        }
    }

    public void run(List<String> lines) throws IOException {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                command(line.trim());
            } catch (KDBizException e) {
                out.println("error: " + e.getMessage());
            }
            for (FormView page : FormView.pages()) {
                page.takeMessages().forEach(out::println);
            }
        }
    }

    private void command(String line) throws IOException {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "login":
                RequestContext.get().setCurrUserId(Long.parseLong(words[1]));
                RequestContext.get().setOrgId(Long.parseLong(words[2]));
                break;
            case "meta":
                EntityMetadataCache.register(words[1], rest(line, 2));
                break;
            case "data":
                MainEntityType type = EntityMetadataCache.getDataEntityType(words[1]);
                BusinessDataServiceHelper.store(toObject(type, JSON.readValue(rest(line, 2), Map.class)));
                break;
            case "sql":
                DB.execute(DBRoute.of("sys"), rest(line, 1));
                break;
            case "open":
                open(words);
                break;
            case "page":
                current = FormView.page(words[1]);
                break;
            case "set":
                current.set(words[1], value(words[2]), row(words, 3));
                break;
            case "post":
                printCancelled(current.post(words[1], value(words[2])));
                break;
            case "f7":
                DynamicObject[] rows = current.f7(words[1], row(words, 2));
                out.println(rows == null ? "cancelled"
                        : "rows: " + Arrays.stream(rows).map(Runner::text).collect(Collectors.joining(", ")));
                break;
            case "click":
                current.click(words[1], Integer.parseInt(words[2]));
                break;
            case "return":
                current.closeChild(value(words[1]));
                break;
            case "op":
                printCancelled(current.operate(words[1], words.length > 2 ? words[2] : null));
                break;
            case "event":
                current.customEvent(words[1], words[2]);
                break;
            case "import":
                importRows(words[1], rest(line, 2));
                break;
            case "show":
                show(words.length > 1 ? Arrays.asList(words).subList(1, words.length)
                        : List.copyOf(current.getModel().getDataEntityType().getAllFields().keySet()));
                break;
            default:
                throw new IllegalArgumentException("unknown command: " + line);
        }
    }

    /** open FORM [PK] [useorg=ID] [parent=PAGE] [other=VALUE as custom params]. */
    private void open(String[] words) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(words[1]);
        FormShowParameter parameter = "basedata".equals(type.getKind()) ? new BaseShowParameter() : new BillShowParameter();
        parameter.setFormId(words[1]);
        Object pk = null;
        for (String word : Arrays.asList(words).subList(2, words.length)) {
            String[] pair = word.split("=", 2);
            if (pair.length == 1) {
                pk = value(word);
            } else if ("useorg".equals(pair[0])) {
                ((BaseShowParameter) parameter).setUseOrgId(Long.parseLong(pair[1]));
            } else if ("parent".equals(pair[0])) {
                parameter.setParentPageId(pair[1]);
            } else {
                parameter.getCustomParams().put(pair[0], value(pair[1]));
            }
        }
        current = new FormView(type, parameter);
        out.println(current.getPageId());
        current.open(pk);
    }

    private void importRows(String form, String json) throws IOException {
        open(new String[]{"open", form});
        List<BeforeImportDataEventArgs> results = current.importData(JSON.readValue(json, new TypeReference<>() {
        }));
        for (int i = 0; i < results.size(); i++) {
            BeforeImportDataEventArgs row = results.get(i);
            out.println("row " + (i + 1) + (row.isCancel() ? " cancelled: " + String.join(" ", row.getCancelMessages())
                    : ": " + JSON.writeValueAsString(row.getSourceData())));
        }
    }

    /** A line a field (a line a row for entry fields) with its flags, then whether the data changed. */
    private void show(List<String> keys) {
        IDataModel model = current.getModel();
        for (String key : keys) {
            FieldProp field = current.field(key);
            if (field != null && field.getParent() != null) {
                for (int i = 0; i < model.getEntryRowCount(field.getParent()); i++) {
                    out.println(key + "[" + i + "] = " + text(model.getValue(key, i)) + flags(key, i));
                }
            } else if (field instanceof EntryProp) {
                out.println(key + " = " + model.getEntryRowCount(key) + " rows" + flags(key, -1));
            } else {
                out.println(key + (field == null ? "" : " = " + text(model.getValue(key))) + flags(key, -1));
            }
        }
        out.println("changed = " + model.getDataChanged());
    }

    private String flags(String key, int row) {
        Control control = current.getControl(key);
        return (control instanceof FieldEdit && ((FieldEdit) control).isMustInput() ? " must" : "")
                + (current.isEnabled(key, row) ? "" : " locked") + (current.isVisible(key) ? "" : " hidden");
    }

    private void printCancelled(boolean done) {
        if (!done) {
            out.println("cancelled");
        }
    }

    private static String rest(String line, int words) {
        return line.split("\\s+", words + 1)[words];
    }

    private static int row(String[] words, int index) {
        return words.length > index ? Integer.parseInt(words[index]) : -1;
    }

    /** null, true/false, a whole number (Long), a decimal, else the text. */
    private static Object value(String text) {
        if ("null".equals(text)) {
            return null;
        }
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        return text.matches("-?\\d+\\.\\d+") ? new BigDecimal(text) : text;
    }

    /** A referenced row shows as id:number, a decimal without trailing zeros. */
    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            Object number = ((DynamicObject) value).get("number");
            return ((DynamicObject) value).getPkValue() + (number == null ? "" : ":" + number);
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    /** Nested objects become referenced rows, arrays entry rows. */
    private static DynamicObject toObject(MainEntityType type, Map<?, ?> values) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                value = toObject(null, (Map<?, ?>) value);
            } else if (value instanceof List) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                ((List<?>) value).forEach(row -> rows.add(toObject(null, (Map<?, ?>) row)));
                value = rows;
            }
            object.set((String) entry.getKey(), value);
        }
        return object;
    }
}
