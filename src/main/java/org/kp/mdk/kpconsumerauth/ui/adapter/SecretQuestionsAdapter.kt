/*
 * Supplies a spinner with question strings, building each row from the given item layout, whose
 * spinner_item_text TextView shows the question across several lines. Rows are reused through a
 * holder kept in the view's tag. The row whose text equals the preselected question's text is
 * marked selected.
 */
package org.kp.mdk.kpconsumerauth.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import org.kp.mdk.kpconsumerauth.R
import org.kp.mdk.kpconsumerauth.model.SecretQuestion

class SecretQuestionsAdapter(context: Context, 
		mSpinnerItemResource: Int, 
		mSecretQuestions: List<String>, 
		mSelectedQuestion: SecretQuestion?) : ArrayAdapter<String>(context, mSpinnerItemResource, mSecretQuestions) {

    /**
     * getCount and getItem read this list directly instead of the superclass's stored copy.
     */
    private val mSecretQuestions: List<String>
    private val mSpinnerItemResource: Int
    private val mInflater: LayoutInflater
    private val mSelectedQuestion: SecretQuestion?

    init {
        mInflater = LayoutInflater.from(context)
        this.mSpinnerItemResource = mSpinnerItemResource
        this.mSecretQuestions = mSecretQuestions
        this.mSelectedQuestion = mSelectedQuestion
    }

    override fun getCount(): Int {
        return mSecretQuestions.size
    }

    override fun getItem(position: Int): String? {
        // A position outside the list throws IndexOutOfBoundsException, even though the return
        // type allows null.
        return mSecretQuestions[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val question = getItem(position)

        val holder: ViewHolder

        var newConvertView = convertView
        // A new row is inflated with no parent and its TextView is cached in the tag. A recycled
        // row reads that holder back, so every row must first be created through this branch.
        if (newConvertView == null) {
            newConvertView = mInflater.inflate(mSpinnerItemResource, null)

            holder = ViewHolder()
            holder.questionView = newConvertView!!.findViewById(R.id.spinner_item_text) as TextView
            holder.questionView!!.setSingleLine(false)
            newConvertView.setTag(holder)
        } else {
            holder = newConvertView.getTag() as ViewHolder
        }

        holder.questionView!!.setText(question)
        // Matching uses exact string equality, so a null question or no preselection leaves the
        // row unselected.
        if (mSelectedQuestion != null && mSelectedQuestion!!.questionText.equals(question)) {
            holder.questionView!!.setSelected(true)
        }

        return newConvertView
    }

    private class ViewHolder {
        var questionView: TextView? = null
    }

    companion object {
        @JvmField
        val LOG_TAG = SecretQuestionsAdapter::class.java.name
    }

}
