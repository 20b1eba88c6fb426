/*
 * Stand-in of the host platform's operation result: success, the failure or cancel message, and the
 * validators' messages with their kind and bill.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationResult {
    public static final String ERROR = "error";
    public static final String WARNING = "warning";
    public static final String INFO = "info";

    private boolean success = true;
    private String message;
    private final List<Message> messages = new ArrayList<>();

    public static class Message {
        private final String level;
        private final DynamicObject bill;
        private final String message;

        public Message(String level, DynamicObject bill, String message) {
            this.level = level;
            this.bill = bill;
            this.message = message;
        }

        public String getLevel() {
            return level;
        }

        public DynamicObject getBill() {
            return bill;
        }

        public Object getPkValue() {
            return bill.getPkValue();
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return level + ": " + message;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Message> getMessages() {
        return messages;
    }

    /** Every message text, the failure or cancel message first, one a line. */
    public String getAllMessages() {
        String validation = messages.stream().map(Message::getMessage).collect(Collectors.joining("\n"));
        return message == null ? validation : message + "\n" + validation;
    }

    @Override
    public String toString() {
        return (success ? "success" : "failed") + (message == null ? "" : ": " + message) + " " + messages;
    }
}
