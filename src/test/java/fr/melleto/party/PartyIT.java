/*
 * Runs the built plug-in end to end in a separate JVM: each test feeds the proxy process a script
 * of join, chat and quit lines and asserts on what it prints. Each test gets a new plugins folder,
 * so config never passes between tests, only between two runs within one test. has checks whole
 * lines in order, while counts and absences use split and contains.
 */
package fr.melleto.party;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Each test starts the stand-in proxy as the README does, with the packaged plug-in, and reads what the players were sent
class PartyIT {

	@TempDir
	Path plugins;

	String run(String... lines) throws Exception {
		// Recopied on each call, so a second run in one test keeps the config the first run wrote.
		// The jar must already be built, and the plug-in writes Party/config.yml into this folder.
		Files.copy(Path.of("target/party-1.0.jar"), plugins.resolve("party.jar"), StandardCopyOption.REPLACE_EXISTING);
		// StandInProxy is found on test-classes, and target/classpath must already hold the
		// dependency path list.
		String classpath = "target/test-classes" + File.pathSeparator + Files.readString(Path.of("target/classpath"));
		Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, "StandInProxy",
				plugins.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Closing the stream ends the input, and with it the proxy's read loop; without the close,
		// readAllBytes below would block for good.
		try (OutputStream in = proxy.getOutputStream()) {
			in.write(String.join("\n", lines).getBytes(UTF_8));
		}
		String out = new String(proxy.getInputStream().readAllBytes(), UTF_8);
		// An uncaught exception in the proxy gives a non-zero exit and fails the test.
		assertEquals(0, proxy.waitFor());
		return out;
	}

	// Each line is printed, in this order
	static void has(String out, String... lines) {
		// The added leading newline lets the first line match at index 0, and wrapping each
		// expected line in newlines matches whole lines only.
		int at = 0;
		for (String line : lines) {
			// at becomes the match's start in out, which is past its leading newline, so a line
			// listed twice needs two printed copies. Example: out is a then b, each ending in a
			// newline; a is found at 0, so at is 1; b is found at 2, so at is 3. Listed as b then
			// a, the search for a from 3 gives -1, so at is 0 and the assertion fails.
			at = ("\n" + out).indexOf("\n" + line + "\n", at) + 1;
			assertTrue(at > 0, "missing, or out of order: " + line + "\n" + out);
		}
	}

	@Test
	void firstStartWritesTheDefaultsThenAChangedMessageIsUsed() throws Exception {
		run();
		Path config = plugins.resolve("Party/config.yml");
		String defaults = Files.readString(config);
		assertTrue(defaults.contains("Prefix: 'Party > '") && defaults.contains("  success: You've just created a party"), defaults);
		// The expected lines show no & codes and the proxy strips only § codes, so they pass only
		// if the plug-in turns & into § and rereads the edited file.
		Files.writeString(config, defaults.replace("You've just created a party", "'&aParty created'").replace("'> {PLAYER}'", "'&7> {PLAYER}'"));
		// Party >  has two spaces because the prefix ends in one and the plug-in adds another.
		has(run("join alice lobby", "alice /party create", "alice /party list"), "[alice] Party >  Party created", "[alice] > alice");
	}

	@Test
	void helpForNoOrAnUnknownArgument() throws Exception {
		String out = run("join alice lobby", "alice /party", "alice /party foo");
		has(out, "[alice] ------------------------------------", "[alice] /party create Create a party.",
				"[alice] /party info Plugin information", "[alice] ------------------------------------",
				"[alice] /party create Create a party.", "[alice] /party info Plugin information");
		// Counts one dashed line per help. split drops trailing empty strings, so this count holds
		// only because lines follow the last dashed one.
		assertEquals(2, out.split("\\[alice\\] -+\n").length - 1);
	}

	@Test
	void create() throws Exception {
		has(run("join alice lobby", "alice /party create", "alice /party create"), "[alice] Party >  You've just created a party",
				"[alice] Party >  You have already a party");
	}

	@Test
	void everyCommandOfAPartyNeedsOne() throws Exception {
		String out = run("join alice lobby", "join bob lobby", "alice /party invite bob", "alice /party list", "alice /party leave",
				"alice /party kick bob", "alice /party disband", "alice /party tp", "alice /party chat", "alice hello");
		// One refusal per party command, from invite to chat. Chat mode never turned on, so hello
		// reaches the server.
		assertEquals(7, out.split("\\[alice\\] Party >  You do not have a party\n").length - 1, out);
		has(out, "alice -> lobby: hello");
	}

	@Test
	void invite() throws Exception {
		has(run("join alice lobby", "join bob lobby", "alice /party create", "alice /party invite bob"),
				"[alice] Party >  You invited: bob", "[bob] Party >  You're invited to the party alice");
	}

	@Test
	void inviteRefused() throws Exception {
		// Refusals in order: no name gives the usage, dave never joined, bob is a member but not
		// the creator, and carol already leads her own party.
		has(run("join alice lobby", "join bob lobby", "join carol lobby", "alice /party create", "alice /party invite",
				"alice /party invite dave", "alice /party invite bob", "bob /party accept", "bob /party invite carol",
				"carol /party create", "alice /party invite carol"),
				"[alice] Party >  Use: /party invite <player>", "[alice] Party >  The player is not connected",
				"[bob] Party >  You are not the creator of the party", "[alice] Party >  carol is already in a party");
	}

	@Test
	void acceptTellsThePartyAndNeedsAnInvitationAndNoParty() throws Exception {
		// Invitations tried: none, one held by a player who then made a party, one used up by
		// accepting and then leaving, and one dropped by the disband.
		has(run("join alice lobby", "join bob lobby", "join carol lobby", "bob /party accept", "alice /party create",
				"alice /party invite bob", "alice /party invite carol", "carol /party create", "carol /party accept",
				"bob /party accept", "bob /party leave", "bob /party accept", "join dave lobby", "alice /party invite dave",
				"alice /party disband", "dave /party accept"),
				"[bob] Party >  You are not invited to a Party", "[carol] Party >  You are already in a party",
				"[alice] Party >  bob rejoinds the party", "[bob] Party >  bob rejoinds the party",
				"[bob] Party >  You joined the party alice", "[bob] Party >  You are not invited to a Party",
				"[dave] Party >  You are not invited to a Party");
	}

	@Test
	void list() throws Exception {
		has(run("join alice lobby", "join bob lobby", "alice /party create", "alice /party invite bob", "bob /party accept",
				"bob /party list"), "[bob] --- Player in the party ---", "[bob] > alice", "[bob] > bob");
	}

	@Test
	void leaveButTheCreatorMustDisband() throws Exception {
		String out = run("join alice lobby", "join bob lobby", "alice /party create", "alice /party invite bob", "bob /party accept",
				"alice /party leave", "bob /party leave", "alice /party list");
		has(out, "[alice] Party >  Use: /party disband", "[bob] Party >  You left the party", "[alice] > alice");
		assertFalse(out.contains("[alice] > bob"), out);
	}

	@Test
	void kick() throws Exception {
		// The same refusal comes for a non-member, an unknown name and another party's creator.
		// erin then joining carol shows that party was untouched.
		has(run("join alice lobby", "join bob lobby", "join carol lobby", "alice /party create", "alice /party invite bob",
				"bob /party accept", "bob /party kick alice", "alice /party kick", "alice /party kick carol",
				"alice /party kick dave", "join erin lobby", "carol /party create", "carol /party invite erin",
				"alice /party kick carol", "alice /party kick bob", "bob /party list", "erin /party accept"),
				"[bob] Party >  You are not the creator of the party", "[alice] Party >  Use: /party kick <player>",
				"[alice] Party >  The player is not in your party", "[alice] Party >  The player is not in your party",
				"[alice] Party >  The player is not in your party", "[alice] Party >  You kick the party bob",
				"[bob] Party >  You do not have a party", "[erin] Party >  You joined the party carol");
	}

	@Test
	void disbandTellsEveryMemberAndOnlyTheCreatorMay() throws Exception {
		has(run("join alice lobby", "join bob lobby", "alice /party create", "alice /party invite bob", "bob /party accept",
				"bob /party disband", "alice /party disband", "alice /party list", "bob /party list"),
				"[bob] Party >  You are not the creator of the party", "[alice] Party >  Your party was deleted",
				"[bob] Party >  Your party was deleted", "[alice] Party >  You do not have a party",
				"[bob] Party >  You do not have a party");
	}

	@Test
	void tpToTheCreatorsServer() throws Exception {
		// The second tp finds bob already on lobby, since the proxy switches the server at once.
		has(run("join alice lobby", "join bob game", "alice /party create", "alice /party invite bob", "bob /party accept",
				"bob /party tp", "bob /party tp", "alice /party tp"),
				"bob connects to lobby", "[bob] Party >  Connecting to the server: lobby",
				"[bob] Party >  You are connected to the same server", "[alice] Party >  You are the creator");
	}

	@Test
	void partyChatGoesToTheMembersAndSpiesUntilTurnedOffOrDisbanded() throws Exception {
		// Only plain lines are caught, so /party list still runs. The second toggle lets bye
		// through, and the disband ends chat mode, so after reaches the server.
		String out = run("join alice lobby", "join bob game", "join carol lobby party.spy", "join dave lobby", "carol /partyspy",
				"alice /party create", "alice /party invite bob", "bob /party accept", "bob /party chat", "bob hello",
				"bob /party list", "bob /party chat", "bob bye", "bob /party chat", "alice /party disband", "bob after");
		has(out, "[bob] Party >  Chat party actived", "[alice] [PARTY] bob >> hello", "[bob] [PARTY] bob >> hello",
				"[carol] [SPY] bob >> hello", "[bob] --- Player in the party ---", "[bob] Party >  Chat party disabled",
				"bob -> game: bye", "[bob] Party >  Your party was deleted", "bob -> game: after");
		// hello never reached the server, and dave, with neither spy permission nor a party, got
		// nothing.
		assertFalse(out.contains("bob -> game: hello") || out.contains("[dave]"), out);
	}

	@Test
	void info() throws Exception {
		has(run("join alice lobby", "alice /party info"), "[alice] Plugin développé par PartyDev Web site: party.example");
	}

	@Test
	void partySpyTogglesOnlyWithItsPermission() throws Exception {
		has(run("join carol lobby party.spy", "join bob lobby", "carol /partyspy", "carol /partyspy", "bob /partyspy"),
				"[carol] Party >  Spy enabled", "[carol] Party >  Spy disabled", "[bob] Party >  You do not have permission");
	}

	@Test
	void aMemberLeavingTheProxyLeavesThePartyAndTheCreatorEndsIt() throws Exception {
		// carol quitting drops her from the party, and the creator quitting disbands it for the
		// remaining member.
		String out = run("join alice lobby", "join bob lobby", "join carol lobby", "alice /party create", "alice /party invite bob",
				"bob /party accept", "alice /party invite carol", "carol /party accept", "quit carol", "alice /party list", "quit alice",
				"bob /party list");
		has(out, "[alice] > bob", "[bob] Party >  Your party was deleted", "[bob] Party >  You do not have a party");
		assertFalse(out.contains("[alice] > carol"), out);
	}
}
