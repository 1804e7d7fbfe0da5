/*
 * Shows a diary another user shared: reuses diaryview with its own layout, FTYPE "share", and the
 * author's name as the second field.
 */
package com.td.view;

import com.android.TongDa.R;

/**
 * 查看别人共享给我的一篇日志：与 diaryview 相同，按 q_id 读取（FTYPE=share），显示作者、标题、时间和内容。
 */
public class sharediaryview extends diaryview {
	public sharediaryview() {
		super(R.layout.sharediaryview, "share", new String[] { "subject", "user_name", "dia_date", "content" },
				new int[] { R.id.subjectText, R.id.from_name, R.id.time, R.id.content });
	}
}
