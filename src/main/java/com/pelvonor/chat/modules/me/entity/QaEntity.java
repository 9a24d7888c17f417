/*
 * Serializable data holder for one question: its id, its text, and a list of answers that each
 * carry an id and a name.
 */
package com.pelvonor.chat.modules.me.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QaEntity implements Serializable {

    public int id;
    public String qustName;
    public List<AnswerEntity> answerEntityList = new ArrayList<>();

    public class AnswerEntity implements Serializable {

        public int id;
        public String answerName;
    }

}
