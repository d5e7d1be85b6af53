/*
 * Stands in for the native VoIP engine (GarleLin) and its provider's servers, which are not part
 * of this program. See GarleLin/CGarleLin.java for how the stand-in behaves.
 */
package GarleLin.Chat;

/**
 * Chat data holder; the app implements the chat callbacks empty and never reads one.
 */
public class Conversation
{
}
