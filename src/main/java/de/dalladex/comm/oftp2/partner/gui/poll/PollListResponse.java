/*
 * Carries the directory poll rows back to the client; the list is null until setList stores the
 * given reference, so a receiver must allow for null.
 */
package de.dalladex.comm.oftp2.partner.gui.poll;

import de.dalladex.comm.oftp2.server.poll.DirPollRow;
import de.dalladex.util.clientserver.messages.ClientServerResponse;

import java.util.List;

/**
 * Client-server communication: the directory polls of all partners
 */
public class PollListResponse extends ClientServerResponse {

    private static final long serialVersionUID = 1L;
    private List<DirPollRow> list = null;

    public PollListResponse(PollListRequest request) {
        super(request);
    }

    public List<DirPollRow> getList() {
        return (this.list);
    }

    public void setList(List<DirPollRow> list) {
        this.list = list;
    }

}
