/*
 * Looks up words for a search term through the REST client and turns the JSON array into Word
 * objects. Before returning the list, it drops every word whose slug is null or empty. Equality
 * and the hash code depend on the search term alongside the base class's equals check, so repeated
 * requests for the same term compare equal.
 */
package at.torlabex.android.remoting.requests;

import android.text.TextUtils;

import at.torlabex.android.TorlabexApplication;
import at.torlabex.android.model.Word;
import at.torlabex.android.remoting.DataRequestCallback;
import at.torlabex.android.remoting.RESTClient;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.List;

public class GetWordsRequest extends AbstractRequest<List<Word>> {

	private String searchTerm;

	public GetWordsRequest(TorlabexApplication application, RESTClient client, String searchTerm, DataRequestCallback<List<Word>> callback) {
		super(application, client, callback);
		this.searchTerm = searchTerm;
	}

	@Override
	public List<Word> doRequest() {
		String resultString = client.getWords(searchTerm);
		List<Word> words = convertResult(resultString);

		// removeIf changes the deserialized list in place, so the list from convertResult must be
		// modifiable; Jackson builds an ArrayList for a List target.
		Iterables.removeIf(words, new Predicate<Word>() {

			@Override
			public boolean apply(Word input) {
				// TextUtils.isEmpty is true for both null and "", so words with either kind of
				// missing slug are removed.
				return TextUtils.isEmpty(input.getSlug());
			}
		});
		return words;
	}

	@Override
	protected List<Word> deserializeResult(String jsonString) throws JsonParseException, JsonMappingException, IOException {
		return mapper.readValue(jsonString, new TypeReference<List<Word>>() {
		});
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(searchTerm);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		GetWordsRequest other = (GetWordsRequest) obj;
		if (searchTerm == null) {
			if (other.searchTerm != null)
				return false;
		} else if (!searchTerm.equals(other.searchTerm))
			return false;
		return true;
	}
}
