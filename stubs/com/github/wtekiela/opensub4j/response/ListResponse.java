// Stand-in for opensub4j's list answer: SubtitleHelper reads getData().get().
package com.github.wtekiela.opensub4j.response;

import java.util.List;
import java.util.Optional;

public class ListResponse<T> {

    private final List<T> data;

    /** data is null when the server sent no list (e.g. not logged in). */
    public ListResponse(List<T> data) {
        this.data = data;
    }

    public Optional<List<T>> getData() {
        return Optional.ofNullable(data);
    }
}
