// Stand-in for the Paper API: someone who types commands and reads the answers.
package org.bukkit.command;

public interface CommandSender {

    void sendRichMessage(String message);
}
