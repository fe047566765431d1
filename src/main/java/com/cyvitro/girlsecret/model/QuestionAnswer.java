/*
 * Collects answers as triples of question id, question owner id and answer id. getQuestionAnswer
 * creates the list lazily, so callers can add items straight to the list it returns.
 */
package com.cyvitro.girlsecret.model;

import java.util.ArrayList;
import java.util.List;

public class QuestionAnswer {
    private List<QuestionAnswerItem> questionAnswer;

    /**
     * Creates and keeps an empty ArrayList when none is set, so the result is never null. After
     * setQuestionAnswer(null), the next call starts a fresh empty list.
     */
    public List<QuestionAnswerItem> getQuestionAnswer() {
        if (questionAnswer == null)
            questionAnswer = new ArrayList<>();
        return questionAnswer;
    }

    public void setQuestionAnswer(List<QuestionAnswerItem> questionAnswer) {
        this.questionAnswer = questionAnswer;
    }

    /**
     * This is a non-static inner class, so it can only be created through an existing
     * QuestionAnswer, as outer.new QuestionAnswerItem(...).
     */
    public class QuestionAnswerItem {
        private String questionId;
        private String questionUserId;
        private String answerId;

        public QuestionAnswerItem(String questionId, String questionUserId, String answerId) {
            this.questionId = questionId;
            this.questionUserId = questionUserId;
            this.answerId = answerId;
        }

        public String getQuestionId() {
            return questionId;
        }

        public void setQuestionId(String questionId) {
            this.questionId = questionId;
        }

        public String getQuestionUserId() {
            return questionUserId;
        }

        public void setQuestionUserId(String questionUserId) {
            this.questionUserId = questionUserId;
        }

        public String getAnswerId() {
            return answerId;
        }

        public void setAnswerId(String answerId) {
            this.answerId = answerId;
        }
    }
}
