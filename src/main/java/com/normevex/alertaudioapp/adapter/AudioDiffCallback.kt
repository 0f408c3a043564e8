package com.normevex.alertaudioapp.adapter

import androidx.recyclerview.widget.DiffUtil
import com.normevex.alertaudioapp.model.AudioPrincipal

/**
 * An audio is known by its folder, "<date_publication>_<langue_principale>", as ids are 0 for the
 * audios read from disk. Its row is redrawn when any field differs.
 */
class AudioDiffCallback(
    private val oldList: List<AudioPrincipal>,
    private val newList: List<AudioPrincipal>
) : DiffUtil.Callback() {

    override fun getOldListSize() = oldList.size

    override fun getNewListSize() = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        return old.date_publication == new.date_publication && old.langue_principale == new.langue_principale
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
        oldList[oldItemPosition] == newList[newItemPosition]
}
