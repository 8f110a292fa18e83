/*
 * Alternative menu fragment with four image tiles. Three of them launch the sale, void and balance
 * activities. The fourth deletes the reversal file whose path PubString.getRVFileName gives for
 * this activity, then toasts whether anything was removed.
 */
package com.sydetia.pos.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralvelix.shop.R;
import com.sydetia.pos.activity.BalanceActivity;
import com.sydetia.pos.activity.SaleActivity;
import com.sydetia.pos.activity.VoidActivity;
import com.sydetia.pos.utils.PubString;

import java.io.File;

public class OneFragment extends Fragment implements View.OnClickListener{

	private ImageView saleImageView; //消费image
	private ImageView voidImageView;//撤销
	private ImageView balanceImageView;//查询
	private ImageView flushImageView;//冲正
	
	private ListView mListView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated with attachToRoot false, so the fragment manager, not this call,
		// adds the view to the container.
		View view = inflater.inflate(R.layout.mpos_fragment_one, container, false);
		saleImageView = (ImageView)view.findViewById(R.id.sale);
		voidImageView = (ImageView)view.findViewById(R.id.reversal);
		balanceImageView = (ImageView)view.findViewById(R.id.balance);
		flushImageView = (ImageView)view.findViewById(R.id.flushes);
		
		saleImageView.setOnClickListener(this);
		voidImageView.setOnClickListener(this);
		balanceImageView.setOnClickListener(this);
		flushImageView.setOnClickListener(this);
		
		
		return view;
	}
	
    @Override
    public void onStart() {
            super.onStart();
    }
    @Override
    public void onResume() {
            super.onResume();
    }
    @Override
    public void onStop() {
            super.onStop();
    }
    
	@Override
	public void onClick(View v) {
		Intent intent;
		switch(v.getId()){
		case R.id.sale:
			intent = new Intent(getActivity(), SaleActivity.class);
			startActivity(intent);
			break;
		case R.id.reversal:
			intent = new Intent(getActivity(), VoidActivity.class);
			startActivity(intent);
			break;
		case R.id.balance:
			intent = new Intent(getActivity(), BalanceActivity.class);
			startActivity(intent);
			break;
		case R.id.flushes:
			// File.delete returns false both when the file does not exist and when deletion fails,
			// so the "no reversal file" toast covers either case.
			File rvFile = new File(PubString.getRVFileName(getActivity()));
			if(rvFile.delete()){
				Toast.makeText(getActivity(), "清除冲正文件成功！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "无冲正文件！", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	
	
	
}
