/*
 * Translates event names to short codes and back, and looks up the event categories a name belongs
 * to. The constructor walks two string tables once and fills three Hashtables from them, and the
 * three lookup methods only read those maps afterwards. Where a name or code repeats in a table,
 * the later row overwrites the earlier one in the map, so row order decides the result. Unknown
 * names or codes give null, and a null argument throws because Hashtable rejects null keys.
 */
package com.veldatix.editor.s8s;

import java.util.Hashtable;

public class S8sEvent {

    /**
     * Field initializers run before this body even though the fields are declared below it, so the
     * tables and empty maps are already in place here.
     */
    public S8sEvent() {
        for (int i = 0; i < this.evtEncodeTable.length; i++) {
            // Each row is put in both directions. The name "error" occurs twice, so the encode map
            // ends with its later code "M6", while both "W3" and "M6" decode to "error".
            this.evtEncodeMap.put(this.evtEncodeTable[i][0], this.evtEncodeTable[i][1]);
            // Two names share the code "M5". Because "ended" comes after "emptied", decoding "M5"
            // gives "ended", while both names still encode to "M5".
            this.evtDecodeMap.put(this.evtEncodeTable[i][1], this.evtEncodeTable[i][0]);
        }

        for (int j = 0; j < this.eventClassify.length; j++) {
            // Only the last row for a name survives. "blur" and "focus" end as "HTMLEvents",
            // "abort" and "error" as "MediaEvents", and "unload" as "windowEvents", dropping the
            // categories in their earlier rows.
            this.eventClassifyMap.put(this.eventClassify[j][0], this.eventClassify[j][1]);
        }

    }

    public String eventEncode(String evt) {
        // Matches the exact, case-sensitive name, e.g. "click" gives "a"; names not in the table
        // give null.
        return (String) this.evtEncodeMap.get(evt);
    }

    public String eventDecode(String evt) {
        // Reverse of eventEncode, e.g. "a" gives "click"; where several names share a code, only
        // the last one in the table is returned.
        return (String) this.evtDecodeMap.get(evt);
    }

    public String[] getEvtClassify(String evt) {
        String itemEvt = (String) this.eventClassifyMap.get(evt);
        // The stored value is a comma-separated list split into a new array on each call, e.g.
        // "wheel" gives a one-element array and "drag" gives two. Names with no row give null
        // rather than an empty array.
        return itemEvt == null ? null : itemEvt.split(",");
    }

    /**
     * Column 0 is the event name and column 1 its code, one or two characters long; where a name
     * or code repeats, the constructor keeps the last row.
     */
    private String evtEncodeTable[][] = {
            {"click", "a"}, {"dbclick", "b"}, {"drag", "c"}, {"dragend", "d"}, {"dragenter", "e"},
            {"dragleave", "f"}, {"dragover", "g"}, {"dragstart", "h"},
            {"drop", "i"}, {"mousedown", "j"}, {"mousemove", "k"}, {"mouseout", "l"},
            {"mouseover", "m"}, {"mouseup", "n"}, {"mousewheel", "o"},
            {"wheel", "p"}, {"scroll", "q"}, {"keypress", "r"},
            {"keydown", "s"}, {"keyup", "t"},
            {"touchstart", "u"}, {"touchend", "v"}, {"touchmove", "w"}, {"touchcancel", "x"},
            {"touchenter", "y"}, {"touchleave", "z"},
            //以下是表单事件
            {"change", "H1"}, {"contextmenu", "H2"}, {"blur", "H3"}, {"focus", "H4"}, {"formchange", "H5"},
            {"forminput", "H6"}, {"input", "H7"}, {"invalid", "H8"},
            {"reset", "H9"}, {"select", "Ha"}, {"submit", "Hb"},

            //以下是窗口事件
            {"afterprint", "W0"}, {"beforeprint", "W1"}, {"beforeonload ", "W2"}, {"error", "W3"},
            {"haschange", "W4"}, {"load", "W5"}, {"message", "W6"}, {"offline", "W7"}, {"online", "W8"},
            {"pagehide", "W9"}, {"pageshow", "Wa"}, {"popstate", "Wb"}, {"redo", "Wc"}, {"resize", "Wd"},
            {"storage", "We"}, {"undo", "Wf"}, {"unload", "Wg"},

            {"DOMActivate", "Wh"}, {"DOMFocusIn", "Wi"}, {"DOMFocusOut", "Wj"}, {"DOMAttrModified", "Wk"},
            {"DOMNodeInserted", "Wl"}, {"DOMNodeRemoved", "Wm"}, {"DOMCharacterDataModified", "Wn"},
            {"DOMNodeInsertedIntoDocument", "Wo"}, {"DOMNodeRemovedFromDocument", "Wp"},
            {"DOMSubtreeModified", "Wq"},

            //以下是音视频事件
            {"abort", "M1"}, {"canplay", "M2"}, {"canplaythrough", "M3"}, {"durationchange", "M4"}, {"emptied", "M5"},
            {"ended", "M5"}, {"error", "M6"}, {"loadeddata", "M7"}, {"loadedmetadata", "M8"}, {"loadstart", "M9"},
            {"pause", "Ma"}, {"play", "Mb"}, {"playing", "Mc"}, {"progress", "Md"}, {"ratechange", "Me"},
            {"readystatechange", "Mf"}, {"seeked", "Mg"}, {"seeking", "Mh"}, {"stalled", "Mi"}, {"suspend", "Mj"},
            {"timeupdate", "Mk"}, {"volumechange", "Ml"}, {"waiting", "Mm"}
    };

    /**
     * Name to code, filled once by the constructor and read by eventEncode.
     */
    private Hashtable<String, String> evtEncodeMap = new Hashtable();
    /**
     * Code to name, the same rows reversed, read by eventDecode.
     */
    private Hashtable<String, String> evtDecodeMap = new Hashtable();
    /**
     * Name to comma-separated category list, read by getEvtClassify.
     */
    private Hashtable<String, String> eventClassifyMap = new Hashtable();
    /**
     * Pairs of event name and comma-separated category names. A name may appear in several rows,
     * but only its last row reaches eventClassifyMap.
     */
    private String eventClassify[][] = {
            {"click", "MouseEvents,UIEevents"},
            {"dbclick", "MouseEvents,UIEevents"},
            {"mousedown", "MouseEvents,UIEevents"},
            {"mouseup", "MouseEvents,UIEevents"},
            {"mousemove", "MouseEvents,UIEevents"},
            {"mouseenter", "MouseEvent,UIEevents"},
            {"mouseleave", "MouseEvent,UIEevents"},
            {"mouseout", "MouseEvents,UIEevents"},
            {"mouseover", "MouseEvents,UIEevents"},
            {"wheel", "WheelEvent"},
            {"mousewheel", "MouseEvents,UIEevents"},

            {"keypress", "KeyboardEvent,UIEevents "},
            {"keydown", "KeyboardEvent,UIEevents"},
            {"keyup", "KeyboardEvent,UIEevents"},

            {"DOMActivate", "UIEvent"},
            {"resize", "UIEvent"},
            {"scroll", "UIEvent"},

            {"focus", "FocusEvent"},
            {"focusin", "FocusEvent"},
            {"focusout", "FocusEvent"},
            {"blur", "FocusEvent,HTMLEvents"},
            {"DOMFocusIn", "FocusEvent"},
            {"DOMFocusOut", "FocusEvent"},

            {"beforeinput", "InputEvent"},
            {"input", "InputEvent"},

            {"compositionstart", "CompositionEvent"},
            {"compositionupdate", "CompositionEvent"},
            {"compositionend", "CompositionEvent"},

            {"touchstart", "TouchEvent,UIEevents"},
            {"touchend", "TouchEvent,UIEevents"},
            {"touchmove", "TouchEvent,UIEevents"},
            {"touchcancel", "TouchEvent,UIEevents"},
            {"touchenter", "TouchEvent,UIEevents"},
            {"touchleave", "TouchEvent,UIEevents"},

            {"drag", "DragEvent,UIEevents"},
            {"dragend", "DragEvent,UIEevents"},
            {"dragenter", "DragEvent,UIEevents"},
            {"dragleave", "DragEvent,UIEevents"},
            {"dragover", "DragEvent,UIEevents"},
            {"dragstart", "DragEvent,UIEevents"},
            {"drop", "DragEvent,UIEevents"},

            {"DOMAttrModified", "MutationEvent"},
            {"DOMCharacterDataModified", "MutationEvent"},
            {"DOMNodeInserted", "MutationEvent"},
            {"DOMNodeInsertedIntoDocument", "MutationEvent"},
            {"DOMNodeRemoved", "MutationEvent"},
            {"DOMNodeRemovedFromDocument", "MutationEvent"},
            {"DOMSubtreeModified", "MutationEvent"},

            {"abort", "Event"},
            {"error", "Event,windowEvents"},
            {"load", "Event,windowEvents"},
            {"select", "Event"},
            {"unload", "Event"},

            {"change", "HTMLEvents"},
            {"contextmenu", "HTMLEvents"},
            {"blur", "HTMLEvents"},
            {"focus", "HTMLEvents"},
            {"formchange", "HTMLEvents"},
            {"forminput", "HTMLEvents"},
            {"invalid", "HTMLEvents"},
            {"reset", "HTMLEvents"},
            {"submit", "HTMLEvents"},

            {"afterprint", "windowEvents"},
            {"beforeprint", "windowEvents"},
            {"beforeonload ", "windowEvents"},
            {"haschange", "windowEvents"},
            {"message", "windowEvents"},
            {"offline", "windowEvents"},
            {"online", "windowEvents"},
            {"pagehide", "windowEvents"},
            {"pageshow", "windowEvents"},
            {"popstate", "windowEvents"},
            {"redo", "windowEvents"},
            {"storage", "windowEvents"},
            {"undo", "windowEvents"},
            {"unload", "windowEvents"},

            {"abort", "MediaEvents"},
            {"canplay", "MediaEvents"},
            {"canplaythrough", "MediaEvents"},
            {"durationchange", "MediaEvents"},
            {"emptied", "MediaEvents"},
            {"ended", "MediaEvents"},
            {"error", "MediaEvents"},
            {"loadeddata", "MediaEvents"},
            {"loadedmetadata", "MediaEvents"},
            {"loadstart", "MediaEvents"},
            {"pause", "MediaEvents"},
            {"play", "MediaEvents"},
            {"playing", "MediaEvents"},
            {"progress", "MediaEvents"},
            {"ratechange", "MediaEvents"},
            {"readystatechange", "MediaEvents"},
            {"seeked", "MediaEvents"},
            {"seeking", "MediaEvents"},
            {"stalled", "MediaEvents"},
            {"suspend", "MediaEvents"},
            {"timeupdate", "MediaEvents"},
            {"volumechange", "MediaEvents"}
    };
}
