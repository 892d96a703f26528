package com.evletor.ingamemessenger.client;

import com.evletor.ingamemessenger.Net;
import com.evletor.ingamemessenger.core.protocol.Proto;
import com.evletor.ingamemessenger.core.text.ChatText;

/** Вспомогательные данные для ответа и удаления. */
final class ChatReplies {
    private ChatReplies() {}

    /** Полный текст сообщения (не усечённый) или null. */
    static String fullText(long id) {
        Messenger.Entry e = Messenger.byId(id);
        // Only text entries return a body; other kinds give null.
        return e != null && "text".equals(e.kind) ? Messenger.body(e) : null;
    }

    /** Моё ли это текстовое сообщение без координат. */
    static boolean isMineText(long id) {
        Messenger.Entry e = Messenger.byId(id);
        // Text that parses as a location does not count.
        return e != null && e.mine() && "text".equals(e.kind) && ChatText.parseLocation(e.text()) == null;
    }

    /** Моё ли сообщение любого вида. */
    static boolean isMineAny(long id) {
        Messenger.Entry e = Messenger.byId(id);
        return e != null && e.mine();
    }

    /** Отправить серверу запрос на удаление. */
    static void deleteMine(long id) {
        // This only sends the request; the local entry is not touched here.
        Net.toServer(new Proto.Delete(id));
    }

    /** Имя автора и короткий фрагмент текста, или null. */
    static String[] replyInfo(long id) {
        Messenger.Entry e = Messenger.byId(id);
        if (e == null) return null;
        // Fallback order: text body, then the raw component, then the kind in brackets.
        String what = "text".equals(e.kind) ? Messenger.body(e)
            : e.raw != null ? e.raw.getString() : "[" + e.kind + "]";
        return new String[] {e.name, ChatDecor.snippet(what)};
    }
}
