/*
 * Holds the file links of one answer, each typed by an AnswerFileFunction; QuestionItemSet calls
 * loadRelated to read existing links and createRelated to make new ones.
 */
package at.ixdavan.bauinf.db.poi.question;

import java.util.List;

/**
 * Set of n:m relations between {@link Answer}s and {@link AnswerFile}s.
 *
 */
public class AnswerFileSet extends QuestionItemSet<Answer, AnswerAnswerFileRelation, AnswerFile, AnswerFileFunction> {

    public AnswerFileSet(Answer answer, AnswerFileFunction type) {
        // The lifecycle is passed as null; type becomes the function given to links that the set
        // creates.
        super(answer, null, type);
    }

    @Override
    protected List<AnswerAnswerFileRelation> loadRelated(Answer primary) {
        return AnswerAnswerFileRelation.findByAnswer(primary);
    }

    @Override
    protected AnswerAnswerFileRelation createRelated(Answer answer, AnswerFile file) {
        return new AnswerAnswerFileRelation(answer, file);
    }
}
