/*
 * Toggles whether the sending player is in the shared Main.spy collection and replies with a
 * configured message; senders without the party.spy permission get an error message instead.
 */
package fr.melleto.party;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Spy extends Command {

	public Spy(String name){
		super(name);
}
	public void execute(CommandSender sender, String[] args) {

		ProxiedPlayer p = (ProxiedPlayer)sender;
	    
		if(sender.hasPermission("party.spy")){
			// Membership decides the direction, so a second run removes the player that the first
			// run added.
			if(Main.spy.contains(p)){
 				Main.spy.remove(p);
 				// Each reply joins the Prefix text and a keyed text with a space, turning every &
 				// into § so Minecraft reads them as color codes.
 				p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("admin.spydisable").replace("&", "§")));
			}else{
				Main.spy.add(p);
				p.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("admin.spyenable").replace("&", "§")));
			}
			
		}else{
			sender.sendMessage(new TextComponent(Main.f.getString("Prefix").replace("&", "§") + " " + Main.f.getString("error.noPerm").replace("&", "§")));
		}
	}

}
