/*
 * Command message with a numeric id, a source and a nested content object that holds only a type.
 * Using the sample in the comment below, cmd_id 31 equals Constants.CMD_ID_OPEN_AIR and type 10
 * equals Constants.TYPE_OPEN_WIN.
 */
package com.veldatix.librarycorrectwork.entity;

public class AppEntity {

    /**
     * cmd_id : 31
     * source : 0
     * content : {"type":10}
     */

    private int cmd_id;
    private int source;
    /**
     * content stays null until setContent is called, so getContent can return null.
     */
    private Bean content;

    public int getCmd_id() {
        return cmd_id;
    }

    public void setCmd_id(int cmd_id) {
        this.cmd_id = cmd_id;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Bean getContent() {
        return content;
    }

    public void setContent(Bean content) {
        this.content = content;
    }

    public static class Bean {
        /**
         * type : 10
         */

        private int type;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
